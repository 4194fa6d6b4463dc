/*
 * One-flag payload whose codec writes and reads a single byte for on.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Switches the hold on or off.
public record TangleHoldPayload(boolean on) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleHoldPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_hold"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleHoldPayload> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, TangleHoldPayload::on, TangleHoldPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		// The networking layer reads this id to pick the codec for encoding, so a different type
		// here would send the payload under the wrong codec.
		return ID;
	}
}
