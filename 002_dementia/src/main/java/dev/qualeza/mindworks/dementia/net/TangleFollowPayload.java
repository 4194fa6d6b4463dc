/*
 * Encodes the UUID as two longs followed by the flag as one byte, 17 bytes in all; the lost field
 * ties the answer to the entity that a TangleFollowAskPayload named.
 */
package dev.qualeza.mindworks.dementia.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// The answer to a follow request for the lost entity's UUID; `never` declines for good.
public record TangleFollowPayload(UUID lost, boolean never) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleFollowPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_follow"));
	/**
	 * composite pairs each codec with its getter, and the constructor reference receives the
	 * decoded values in this listed order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleFollowPayload> CODEC = StreamCodec.composite(UUIDUtil.STREAM_CODEC, TangleFollowPayload::lost, ByteBufCodecs.BOOL, TangleFollowPayload::never, TangleFollowPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
