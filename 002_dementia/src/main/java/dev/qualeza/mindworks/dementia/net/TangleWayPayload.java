/*
 * Defines a network payload made of a boolean, three floats and a variable-length float list.
 * CODEC writes and reads the fields in that order and rebuilds the record through its constructor.
 * type() returns ID so the channel can pair the payload with its registered codec.
 */
package dev.qualeza.mindworks.dementia.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: a wave flag, a target position and a list of point coordinates.
 */
public record TangleWayPayload(boolean wave, float x, float y, float z, List<Float> points) implements CustomPacketPayload {
    public static final Type<TangleWayPayload> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_way"));

    /**
     * The points list is written as a count followed by each float, so a list of any length
     * round-trips.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TangleWayPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, TangleWayPayload::wave,
            ByteBufCodecs.FLOAT, TangleWayPayload::x,
            ByteBufCodecs.FLOAT, TangleWayPayload::y,
            ByteBufCodecs.FLOAT, TangleWayPayload::z,
            ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()), TangleWayPayload::points,
            TangleWayPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
