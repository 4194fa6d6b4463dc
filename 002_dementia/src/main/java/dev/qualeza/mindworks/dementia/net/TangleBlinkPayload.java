/*
 * Carries one tick count encoded as a VarInt: values 0 to 127 fit in one byte, while a negative
 * count would take five.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// A blink lasting `ticks`.
public record TangleBlinkPayload(int ticks) implements CustomPacketPayload {
	/**
	 * Each payload needs its own path under mindworks_dementia so that this id maps to exactly one
	 * codec.
	 */
	public static final CustomPacketPayload.Type<TangleBlinkPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_blink"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleBlinkPayload> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, TangleBlinkPayload::ticks, TangleBlinkPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
