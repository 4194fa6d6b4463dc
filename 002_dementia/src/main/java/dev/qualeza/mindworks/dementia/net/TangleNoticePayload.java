/*
 * Points at an entity by its int id rather than its UUID, plus a tick count; both are VarInts, so
 * small values cost one byte each.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// A notice from entity `entityId`, with a tick count.
public record TangleNoticePayload(int entityId, int ticks) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleNoticePayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_notice"));
	/**
	 * Example: entityId 300 and ticks 40 encode as two bytes plus one byte, three bytes in all.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleNoticePayload> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, TangleNoticePayload::entityId, ByteBufCodecs.VAR_INT, TangleNoticePayload::ticks, TangleNoticePayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
