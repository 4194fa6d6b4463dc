package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One part of a print, sent in parts of at most {@link #PART_BYTES} bytes.
 */
public record PrintPayload(int part, int parts, byte[] bytes)
        implements CustomPacketPayload {

    public static final Type<PrintPayload> ID =
            new Type<>(MindworksCore.id("print"));

    /** Largest number of bytes in one part. */
    public static final int PART_BYTES = 30_000;

    /**
     * part and parts come before the bytes. For example, a 70,000-byte print goes as 3 parts of
     * 30,000, 30,000 and 10,000 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PrintPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PrintPayload::part,
                    ByteBufCodecs.VAR_INT, PrintPayload::parts,
                    ByteBufCodecs.BYTE_ARRAY, PrintPayload::bytes,
                    PrintPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
