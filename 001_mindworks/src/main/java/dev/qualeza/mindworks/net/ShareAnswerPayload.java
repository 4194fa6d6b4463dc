/*
 * Answers the sharing question with a single boolean; the whole body is one byte under its own
 * payload ID.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** An answer to the sharing question. */
public record ShareAnswerPayload(boolean share) implements CustomPacketPayload {

    public static final Type<ShareAnswerPayload> ID =
            new Type<>(MindworksCore.id("share_answer"));

    /**
     * The byte decodes straight into the constructor, with no other field to order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShareAnswerPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, ShareAnswerPayload::share,
                    ShareAnswerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
