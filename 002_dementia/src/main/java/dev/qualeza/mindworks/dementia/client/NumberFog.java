package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Numbers lose their reliability: above {@link #FROM} severity, numbers passed
 * through {@link #apply} are sometimes shown wrong, more often as severity
 * rises toward {@link #ALL}, and at critical severity sometimes as "?". Only
 * the shown text changes, never the real values.
 *
 * <p>Deterministic, not random: the misreading is a hash of the number's key,
 * its kind and the current window of {@value #WINDOW_TICKS} ticks, so it stays
 * stable while on screen and rolls again when the window turns over.
 * Client-only, and off while {@link Clarity} is clear.
 */
public final class NumberFog {
    private NumberFog() {
    }

    /** Severity where misreadings start. */
    private static final float FROM = 0.5F;
    /** Severity where nearly every reading lies. */
    private static final float ALL = 0.95F;
    /** A stable reading holds for this many ticks at a time (~5s): readable, not flicker. */
    private static final long WINDOW_TICKS = 100;

    /**
     * Possibly-mislabeled readout for one number. {@code displayed} is what
     * would normally be shown and is returned untouched below the fog
     * threshold. Otherwise the value may read off by up to a quarter of
     * {@code actual}, or become "?" at critical severity. {@code id} and
     * {@code key} tell numbers apart, so they don't share a roll.
     */
    public static String apply(String id, int actual, int key, String displayed) {
        float s = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        // Severity exactly at FROM still reads true.
        if (s <= FROM || Minecraft.getInstance().level == null || Clarity.isClear()) return displayed;

        // All readings within the same 100-tick window of game time share one window index.
        int window = (int) (Minecraft.getInstance().level.getGameTime() / WINDOW_TICKS);
        // Numbers whose key and id hash combine to the same value get the same roll.
        int h = mix(key * 31 + id.hashCode(), window);
        float t = Mth.clamp((s - FROM) / (ALL - FROM), 0F, 1F);
        // The fog builds in: first a lie now and then, then most of them.
        if ((h & 0xFFFF) / 65536F >= t * t * (3F - 2F * t)) return displayed;

        // Bits 16-17: at critical severity, one lie in four shows "?".
        if (ClientMindState.isCritical() && ((h >>> 16) & 0x3) == 0) return "?";
        // Off by at least 1 and at most a quarter of the value, up or down - never zero.
        int maxOff = Math.max(1, actual / 4);
        // floorMod keeps the offset from 1 to maxOff.
        int off = 1 + Math.floorMod(h >>> 18, maxOff);
        // Bit 17 picks downward only if the result stays at least 1. So 1 always reads as 2.
        int fake = ((h & (1 << 17)) != 0 && actual - off >= 1) ? actual - off : actual + off;
        return Integer.toString(fake);
    }

    /** A cheap deterministic 32-bit mix (murmur-style finalizer). */
    private static int mix(int a, int b) {
        int h = a * 0x9E3779B1 ^ b * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return h;
    }
}
