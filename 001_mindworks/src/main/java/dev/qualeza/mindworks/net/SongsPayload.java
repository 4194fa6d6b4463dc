/*
 * Sends a catalogue that maps each song name to a long, plus the name of the song that was
 * started. The map codec writes a VarInt entry count, then each name as a UTF-8 string and its
 * value as a VarLong.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The song catalogue: each song name with a long value, and the song that
 * was started.
 */
public record SongsPayload(Map<String, Long> songs, String started)
        implements CustomPacketPayload {

    public static final Type<SongsPayload> ID =
            new Type<>(MindworksCore.id("songs"));

    /**
     * Decoding fills a new HashMap, so entry order is not kept, and a name repeated in the stream
     * keeps only its last value. The started name comes after the map.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SongsPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.map(HashMap::new,
                            ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_LONG),
                    SongsPayload::songs,
                    ByteBufCodecs.STRING_UTF8, SongsPayload::started,
                    SongsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
