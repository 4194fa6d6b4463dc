/*
 * Pairs a song name with a together flag; the name is written first as a length-prefixed UTF-8
 * string, then the flag as one byte.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// A song by name, flagged whether it plays together.
public record TangleMusicPayload(String song, boolean together) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleMusicPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_music"));
	/**
	 * The song string is sent as given: this codec does not check it against known songs or trim
	 * it, apart from the length limit STRING_UTF8 imposes.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleMusicPayload> CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, TangleMusicPayload::song, ByteBufCodecs.BOOL, TangleMusicPayload::together, TangleMusicPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
