/*
 * Single-flag payload: the codec writes one byte for together and reads it back into a new record.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// The home moment, flagged whether it happens together.
public record TangleHomePayload(boolean together) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleHomePayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_home"));
	/**
	 * With only one component, composite takes a single codec-getter pair followed by the
	 * constructor reference.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleHomePayload> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, TangleHomePayload::together, TangleHomePayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		// Tells the networking layer which codec handles this payload.
		return ID;
	}
}
