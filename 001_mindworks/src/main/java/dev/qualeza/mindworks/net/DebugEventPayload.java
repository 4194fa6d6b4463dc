/*
 * Wraps one line of text for the debug overlay feed. The codec writes it as a length-prefixed
 * UTF-8 string under its own payload ID.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One line of the debug overlay's event feed. */
public record DebugEventPayload(String text) implements CustomPacketPayload {

    public static final Type<DebugEventPayload> ID =
            new Type<>(MindworksCore.id("debug_event"));

    /**
     * Text is the only field, so decoding gives back exactly the string that was encoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DebugEventPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, DebugEventPayload::text,
                    DebugEventPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
