/*
 * Describes a consent offer as a list of per-illness entries plus a flag for whether sharing is
 * offered. Entry.CODEC sits inside the payload codec, so every entry has the same field order on
 * both ends.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The consent offer: where the player's consent stands for each listed
 *  illness, and whether sharing is on offer. */
public record ConsentOfferPayload(List<Entry> entries, boolean share)
        implements CustomPacketPayload {

    /** One illness: whether an answer has been chosen, and whether it consents. */
    public record Entry(ResourceLocation illness, boolean chosen, boolean consents) {
        /**
         * Each entry is the location, then chosen, then consents, the last two as one-byte
         * booleans.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC =
                StreamCodec.composite(
                        ResourceLocation.STREAM_CODEC, Entry::illness,
                        ByteBufCodecs.BOOL, Entry::chosen,
                        ByteBufCodecs.BOOL, Entry::consents,
                        Entry::new);
    }

    public static final Type<ConsentOfferPayload> ID =
            new Type<>(MindworksCore.id("consent_offer"));

    /**
     * The list codec writes a VarInt count and then each entry, so an empty list costs one byte;
     * the share flag comes after the list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConsentOfferPayload> CODEC =
            StreamCodec.composite(
                    Entry.CODEC.apply(ByteBufCodecs.list()), ConsentOfferPayload::entries,
                    ByteBufCodecs.BOOL, ConsentOfferPayload::share,
                    ConsentOfferPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
