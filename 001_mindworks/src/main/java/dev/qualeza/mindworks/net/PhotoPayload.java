/*
 * Carries PNG image bytes tied to an entity id. The codec writes the id as a VarInt, then the
 * array behind a VarInt length prefix.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A photo as PNG bytes, tied to an entity id. */
public record PhotoPayload(int entityId, byte[] png) implements CustomPacketPayload {

    public static final Type<PhotoPayload> ID =
            new Type<>(MindworksCore.id("photo"));

    /**
     * Because png is an array, the record's generated equals and hashCode compare it by identity,
     * not by content.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PhotoPayload::entityId,
                    ByteBufCodecs.BYTE_ARRAY, PhotoPayload::png,
                    PhotoPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
