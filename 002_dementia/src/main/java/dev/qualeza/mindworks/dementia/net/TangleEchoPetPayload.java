/*
 * Fieldless signal: the message's meaning lies entirely in its id, and no bytes are written for
 * its body.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Signal with no data: triggers the echoed pet.
public record TangleEchoPetPayload() implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleEchoPetPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_echo_pet"));
	/**
	 * StreamCodec.unit always decodes to this one shared instance; encoding a value not equal to
	 * it throws, which cannot happen because every instance of an empty record is equal.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleEchoPetPayload> CODEC = StreamCodec.unit(new TangleEchoPetPayload());

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
