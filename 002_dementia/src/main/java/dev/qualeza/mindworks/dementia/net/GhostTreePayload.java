/*
 * Bundles a base position with two lists read in parallel: entry k of positions goes with entry k
 * of states.
 */
package dev.qualeza.mindworks.dementia.net;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// A ghost tree around `base`: packed block positions paired with their state ids.
public record GhostTreePayload(BlockPos base, List<Long> positions, List<Integer> states) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<GhostTreePayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "ghost_tree"));
	/**
	 * Fields are written and read in the listed order; each list gets its own VarInt count, so
	 * nothing here checks that the two lists have equal length.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, GhostTreePayload> CODEC =
			StreamCodec.composite(BlockPos.STREAM_CODEC, GhostTreePayload::base,
					ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), GhostTreePayload::positions,
					ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), GhostTreePayload::states,
					GhostTreePayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
