/*
 * Holds a single on/off flag for the debug overlay subscription, encoded as one boolean byte under
 * its own payload ID.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Turns the debug overlay subscription on or off. */
public record DebugSubscribePayload(boolean on) implements CustomPacketPayload {

    public static final Type<DebugSubscribePayload> ID =
            new Type<>(MindworksCore.id("debug_subscribe"));

    /**
     * That byte is the whole body, and decoding hands it straight to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DebugSubscribePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, DebugSubscribePayload::on,
                    DebugSubscribePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
