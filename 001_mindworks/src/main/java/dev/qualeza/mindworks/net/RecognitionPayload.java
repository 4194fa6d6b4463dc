/*
 * Reports whether the friend with the given UUID is recognised. The codec writes the UUID as its
 * two 64-bit halves followed by one boolean byte, giving a fixed 17-byte body.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Whether a friend, by UUID, is recognised. */
public record RecognitionPayload(UUID friend, boolean recognised)
        implements CustomPacketPayload {

    public static final Type<RecognitionPayload> ID =
            new Type<>(MindworksCore.id("recognition"));

    /**
     * Decoding rebuilds the UUID from those halves before reading the flag, so sender and receiver
     * must use the same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecognitionPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, RecognitionPayload::friend,
                    ByteBufCodecs.BOOL, RecognitionPayload::recognised,
                    RecognitionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
