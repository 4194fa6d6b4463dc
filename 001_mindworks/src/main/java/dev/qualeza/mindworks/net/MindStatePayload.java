/*
 * Pairs an illness location with one float severity. The codec sends the location first and the
 * float second, and ID gives the payload its own name.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** An illness's severity for one player. */
public record MindStatePayload(ResourceLocation illness, float severity)
        implements CustomPacketPayload {

    public static final Type<MindStatePayload> ID =
            new Type<>(MindworksCore.id("state"));

    /**
     * Severity travels as a 4-byte float copied bit for bit, so the receiver gets exactly the sent
     * value; nothing here limits its range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MindStatePayload> CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, MindStatePayload::illness,
                    ByteBufCodecs.FLOAT, MindStatePayload::severity,
                    MindStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
