/*
 * Sends one player's distress and calm as two floats in an 8-byte body, distress first.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A player's distress and calm. */
public record MoodPayload(float distress, float calm) implements CustomPacketPayload {

    public static final Type<MoodPayload> ID =
            new Type<>(MindworksCore.id("mood"));

    /**
     * Swapping these two entries would quietly exchange the values on the receiving side, because
     * both are floats and decode without error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MoodPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, MoodPayload::distress,
                    ByteBufCodecs.FLOAT, MoodPayload::calm,
                    MoodPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
