/*
 * Fieldless trigger: only its id is sent, with an empty body.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Signal with no data: plays the song.
public record TangleSongPayload() implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleSongPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_song"));
	/**
	 * unit encodes nothing and returns this single instance on every decode; it throws on encode
	 * only for a value not equal to it, which no instance of an empty record can be.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleSongPayload> CODEC = StreamCodec.unit(new TangleSongPayload());

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
