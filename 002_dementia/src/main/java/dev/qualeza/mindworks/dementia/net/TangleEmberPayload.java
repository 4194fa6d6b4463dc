/*
 * Carries a duration and a strength, written in that order: ticks as a VarInt, then strength as a
 * fixed four-byte float.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// An ember effect lasting `ticks` at the given strength.
public record TangleEmberPayload(int ticks, float strength) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleEmberPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_ember"));
	/**
	 * Swapping the order of the two field pairs would change the wire layout, so both sides must
	 * use this same codec definition.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleEmberPayload> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, TangleEmberPayload::ticks, ByteBufCodecs.FLOAT, TangleEmberPayload::strength, TangleEmberPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
