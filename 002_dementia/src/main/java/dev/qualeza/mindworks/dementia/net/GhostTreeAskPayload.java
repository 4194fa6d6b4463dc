/*
 * Request payload carrying only a block position; its codec writes that position as one packed
 * long and reads it back into a new record.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Asks for the ghost tree around the given base position.
public record GhostTreeAskPayload(BlockPos base) implements CustomPacketPayload {
	/**
	 * The namespace and path must differ from every other payload's, because this id selects which
	 * codec decodes incoming bytes.
	 */
	public static final CustomPacketPayload.Type<GhostTreeAskPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "ghost_tree_ask"));
	public static final StreamCodec<RegistryFriendlyByteBuf, GhostTreeAskPayload> CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, GhostTreeAskPayload::base, GhostTreeAskPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
