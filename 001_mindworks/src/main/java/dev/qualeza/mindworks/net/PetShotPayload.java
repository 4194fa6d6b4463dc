/*
 * Names a shot pet by its numeric entity id, the only field, written as a VarInt under its own
 * payload ID.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The player shot this pet. */
public record PetShotPayload(int entityId) implements CustomPacketPayload {

    public static final Type<PetShotPayload> ID =
            new Type<>(MindworksCore.id("pet_shot"));

    /**
     * A VarInt takes one byte for ids below 128 and up to five bytes otherwise; negative ids
     * always take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PetShotPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PetShotPayload::entityId,
                    PetShotPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
