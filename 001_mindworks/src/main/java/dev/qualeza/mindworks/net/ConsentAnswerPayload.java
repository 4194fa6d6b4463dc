/*
 * Carries one consent answer for a single illness, named by resource location; CODEC writes and
 * reads the fields in declaration order, and ID names the payload to the networking layer.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** An answer to the consent question for one illness. */
public record ConsentAnswerPayload(ResourceLocation illness, boolean consent)
        implements CustomPacketPayload {

    public static final Type<ConsentAnswerPayload> ID =
            new Type<>(MindworksCore.id("consent_answer"));

    /**
     * Writes the illness location, then one boolean byte. Decoding reads them in the same order
     * and passes them to the canonical constructor, so reordering either list breaks the wire
     * format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConsentAnswerPayload> CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, ConsentAnswerPayload::illness,
                    ByteBufCodecs.BOOL, ConsentAnswerPayload::consent,
                    ConsentAnswerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
