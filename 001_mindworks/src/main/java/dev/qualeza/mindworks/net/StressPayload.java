/*
 * Signals one stress event by an integer kind code sent as a single VarInt; the constants name the
 * fifteen codes.
 */
package dev.qualeza.mindworks.net;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A stress event, identified by one of the kind constants below. */
public record StressPayload(int kind) implements CustomPacketPayload {

    /**
     * The codes run from 0 to 14 with no gaps, so each fits in one VarInt byte. A new kind needs a
     * value not yet used, on both ends.
     */
    public static final int SHADOW_SEEN = 0;
    public static final int SHADOW_NEAR = 1;
    public static final int SHADOW_PUSH = 2;
    public static final int ECHO_CALM = 3;
    public static final int SHADOW_HIT = 4;
    public static final int WATCHER_GONE = 5;
    public static final int CLARITY = 6;
    public static final int THUNDER = 7;
    public static final int ECHO_PET = 8;
    public static final int CAUGHT_BREATH = 9;
    public static final int PHOTO_LOOK = 10;
    public static final int CHEST_RATTLE = 11;
    public static final int PET_PHOTO_LOOK = 12;
    public static final int SONG = 13;
    public static final int SCARY_SONG = 14;
    public static final Type<StressPayload> ID =
            new Type<>(MindworksCore.id("stress"));
    /**
     * The codec accepts any int, not only the listed codes, so range checks are left to whatever
     * reads kind.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StressPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, StressPayload::kind, StressPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
