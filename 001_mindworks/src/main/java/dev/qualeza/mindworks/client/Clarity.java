package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.net.StressPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * A brief bright moment: a chime, a breath and a stress report, then a strength that holds at full
 * for five seconds and eases out over one and a half. It only fires while the player has something
 * to clear.
 */

public final class Clarity {

    private Clarity() {
    }

    private static final int FULL_TICKS = 100;       // 5 seconds at full strength
    private static final int EASE_TICKS = 30;        // 1.5 seconds easing out
    private static final int COOLDOWN_TICKS = 400;   // 20 seconds before another can trigger

    private static int left;                         // whole-tick countdown; the fade is derived, not stored
    private static int cooldown;

    /**
     * Counts the gleam and its cooldown down. Both reset without a player and hold while the game
     * is paused.
     */
    public static void tick(Minecraft client) {
        if (client.player == null) {
            // With no player there is nothing to clear, so a gleam or cooldown does not carry into
            // the next world.
            left = cooldown = 0; return;
        }
        if (client.isPaused()) return;
        if (left > 0) left--;
        if (cooldown > 0) cooldown--;
    }

    public static void trigger() {
        trigger(false);
    }

    /**
     * Starts a gleam. Does nothing while on cooldown (unless {@code previewing}) or when there is
     * nothing to clear.
     */
    public static void trigger(boolean previewing) {
        Minecraft client = Minecraft.getInstance();
        // && binds tighter than ||, so previewing skips only the cooldown, never the severity
        // check.
        if (!previewing && cooldown > 0 || ClientMindState.maxSeverity() <= 0) return;
        left = FULL_TICKS + EASE_TICKS;
        // Previewing also starts the full 20-second cooldown.
        cooldown = COOLDOWN_TICKS;

        // A soft, non-positional chime.
        client.getSoundManager().play(new SimpleSoundInstance(
            SoundEvents.AMETHYST_BLOCK_CHIME.getLocation(),
            SoundSource.PLAYERS, 1f, 0.8f,
            SoundInstance.createUnseededRandom(),
            false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        DebugHud.event("clarity: caught a shadow");

        Breath.start();
        ClientPlayNetworking.send(new StressPayload(6));
    }

    /** Ticks since the gleam started, or -1 when none is running. */
    public static int sinceStart() {
        // For example, left = 130 gives 0 and left = 1 gives 129.
        return left > 0 ? FULL_TICKS + EASE_TICKS - left : -1;
    }

    /** 1 during the gleam, easing to 0 over the ease window. */
    public static float strength() {
        // left from 30 to 130 gives 1. At 15 it gives 0.5, and at 0 it gives 0.
        return left >= EASE_TICKS ? 1f : (float) left / EASE_TICKS;
    }

    public static boolean isClear() {
        // True through the full hold and the first half of the ease, that is while left is above
        // 15.
        return strength() > 0.5f;
    }

}
