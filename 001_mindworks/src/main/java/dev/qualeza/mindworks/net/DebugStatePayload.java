/*
 * Packs one snapshot of the debug overlay: a paused flag, distress and calm values, a player
 * count, a pets value and a per-illness list in which each illness carries four float readings.
 * The outer codec embeds Entry.CODEC through a list codec, and together they fix the wire order.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * State readout for the debug overlay: paused, distress and calm, player and
 * pet counts, and a breakdown of every illness.
 */
public record DebugStatePayload(
        boolean paused, float distress, float calm,
        int players, float pets, List<Entry> illnesses) implements CustomPacketPayload {

    /** One illness: its severity, peak, floor and delta. */
    public record Entry(ResourceLocation illness, float severity,
                        float peak, float floor, float delta) {
        /**
         * Each entry is the illness location followed by four 4-byte floats, in the order
         * severity, peak, floor, delta. For example, a three-illness list holds 48 bytes of
         * floats, plus the locations and the count.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC =
                StreamCodec.composite(
                        ResourceLocation.STREAM_CODEC, Entry::illness,
                        ByteBufCodecs.FLOAT, Entry::severity,
                        ByteBufCodecs.FLOAT, Entry::peak,
                        ByteBufCodecs.FLOAT, Entry::floor,
                        ByteBufCodecs.FLOAT, Entry::delta,
                        Entry::new);
    }

    public static final Type<DebugStatePayload> ID =
            new Type<>(MindworksCore.id("debug_state"));

    /**
     * Fields go out in constructor order. Players is a VarInt, so 3 players take one byte, while
     * pets is sent as a 4-byte float.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DebugStatePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, DebugStatePayload::paused,
                    ByteBufCodecs.FLOAT, DebugStatePayload::distress,
                    ByteBufCodecs.FLOAT, DebugStatePayload::calm,
                    ByteBufCodecs.VAR_INT, DebugStatePayload::players,
                    ByteBufCodecs.FLOAT, DebugStatePayload::pets,
                    Entry.CODEC.apply(ByteBufCodecs.list()), DebugStatePayload::illnesses,
                    DebugStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
