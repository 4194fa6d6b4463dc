/*
 * Names an entity by UUID and carries a label for it; the UUID travels as two longs (16 bytes) and
 * the name as a length-prefixed UTF-8 string.
 */
package dev.qualeza.mindworks.dementia.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// A follow request naming the lost entity by UUID, with a display name.
public record TangleFollowAskPayload(UUID lost, String name) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleFollowAskPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_follow_ask"));
	/**
	 * STRING_UTF8 enforces a maximum string length on both encode and decode, so an overlong name
	 * fails serialisation rather than being truncated.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleFollowAskPayload> CODEC = StreamCodec.composite(UUIDUtil.STREAM_CODEC, TangleFollowAskPayload::lost, ByteBufCodecs.STRING_UTF8, TangleFollowAskPayload::name, TangleFollowAskPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
