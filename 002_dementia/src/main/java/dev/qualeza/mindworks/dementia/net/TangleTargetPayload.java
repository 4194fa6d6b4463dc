/*
 * Carries a flag, a point and a colour: the flag as one byte, each coordinate as a four-byte float
 * and the colour as a fixed four-byte int, 17 bytes in all.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// A target marker at (x, y, z) in `color`; `on` false clears it.
public record TangleTargetPayload(boolean on, float x, float y, float z, int color) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleTargetPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_target"));
	/**
	 * Coordinates and colour are still encoded when on is false, so a clearing message sends the
	 * same 17 bytes whatever their values.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleTargetPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, TangleTargetPayload::on,
			ByteBufCodecs.FLOAT, TangleTargetPayload::x,
			ByteBufCodecs.FLOAT, TangleTargetPayload::y,
			ByteBufCodecs.FLOAT, TangleTargetPayload::z,
			ByteBufCodecs.INT, TangleTargetPayload::color,
			TangleTargetPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
