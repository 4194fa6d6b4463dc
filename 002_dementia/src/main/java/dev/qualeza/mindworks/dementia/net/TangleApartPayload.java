/*
 * Single-float payload; the codec writes the value as four fixed bytes and the decoder rebuilds
 * the record from them, with no clamping of its range.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Carries a grey-out amount.
public record TangleApartPayload(float grey) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleApartPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_apart"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleApartPayload> CODEC = StreamCodec.composite(ByteBufCodecs.FLOAT, TangleApartPayload::grey, TangleApartPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		// Returning ID lets the networking layer match this payload to the codec that shares the
		// same id.
		return ID;
	}
}
