package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * One breath cycle: in, out, then rest, with a sound at each turn. A slow breath
 * starts a cooldown when it ends; a caught breath is shorter and does not.
 */
public final class Breath {
    /** Phase lengths in ticks, sound volume and pitch, peak rise, and whether it carries warmth. */
    private record Shape(int in, int out, int rest, float volume, float pitch, double rise, boolean warm) {
        int total() {
            return in + out + rest;
        }
    }

    /**
     * SLOW lasts 40+60+40 = 140 ticks. CAUGHT lasts 34+50 = 84 ticks with no rest.
     */
    private static final Shape SLOW = new Shape(40, 60, 40, 0.5F, 1.0F, 0.06, true);
    private static final Shape CAUGHT = new Shape(34, 50, 0, 0.4F, 1.15F, 0.04, false);
    private static final int COOLDOWN_TICKS = 300;

    private static final ResourceLocation IN = MindworksCore.id("breath_in");
    private static final ResourceLocation OUT = MindworksCore.id("breath_out");

    private static int tick = -1;
    private static int cooldown;
    private static Shape shape = SLOW;

    private Breath() {
    }

    public static boolean start() {
        // A running caught breath can be replaced by a slow one; a running slow breath cannot.
        if ((tick >= 0 && shape == SLOW) || cooldown > 0 || ClientMindState.maxSeverity() <= 0.0F) {
            return false;
        }

        begin(SLOW);
        return true;
    }

    /** Ignores cooldown, but never interrupts a running breath. */
    public static boolean startAgain() {
        // Idle only. Cooldown is ignored, but the check for some severity still applies.
        if (tick < 0 && !(ClientMindState.maxSeverity() <= 0.0F)) {
            begin(SLOW);
            return true;
        }

        return false;
    }

    /** Starts a short caught breath unless a breath is already running. */
    public static void catchBreath() {
        if (tick >= 0) {
            return;
        }

        // Checks neither cooldown nor severity.
        begin(CAUGHT);
    }

    private static void begin(final Shape next) {
        shape = next;
        // Tick 0 starts the in-breath; -1 means idle.
        tick = 0;
        play(IN);
    }

    public static void tick(final Minecraft client) {
        // Leaving the world clears the breath and its cooldown, so neither carries into the next
        // one.
        if (client.player == null) {
            tick = -1;
            cooldown = 0;
            return;
        }

        // A pause freezes both phase and cooldown.
        if (client.isPaused()) {
            return;
        }

        if (cooldown > 0) {
            cooldown--;
        }

        if (tick < 0) {
            return;
        }

        tick++;

        // The out sound plays as the in phase ends, for example at tick 40 for SLOW.
        if (tick == shape.in()) {
            play(OUT);
        } else if (tick >= shape.total()) {
            tick = -1;

            // Only a slow breath sets the cooldown, so caught breaths can follow each other back
            // to back.
            if (shape == SLOW) {
                cooldown = COOLDOWN_TICKS;
            }
        }
    }

    /** 0..1, rises over the in-breath and falls over the out-breath. */
    private static float fill(final float tickDelta) {
        if (tick < 0) {
            return 0.0F;
        }

        // tickDelta interpolates between ticks so rendering moves smoothly between updates.
        final float t = tick + tickDelta;
        float x;

        if (t < shape.in()) {
            x = t / shape.in();
        } else if (t < shape.in() + shape.out()) {
            x = 1.0F - (t - shape.in()) / shape.out();
        } else {
            x = 0.0F;
        }

        // smoothstep: eases at both ends instead of moving linearly.
        x = Mth.clamp(x, 0.0F, 1.0F);
        // For example, x = 0.25 gives 0.15625 and x = 0.5 gives 0.5.
        return x * x * (3.0F - 2.0F * x);
    }

    public static double rise(final float tickDelta) {
        // Peak offset is 0.06 for SLOW and 0.04 for CAUGHT; it is 0 when idle.
        return shape.rise() * fill(tickDelta);
    }

    /** 0..1 for a warm breath, fading in and out over 20 ticks at its ends; 0 otherwise. */
    public static float strength() {
        if (tick >= 0 && shape.warm()) {
            // For SLOW, tick 10 gives 0.5, tick 70 gives 1, and tick 130 gives 10/20 = 0.5.
            final float edge = Math.min(tick, shape.total() - tick) / 20.0F;
            return Mth.clamp(edge, 0.0F, 1.0F);
        }

        return 0.0F;
    }

    private static void play(final ResourceLocation sound) {
        // No attenuation and a relative position, so the sound plays at the same level wherever
        // the player is.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            sound,
            SoundSource.PLAYERS,
            shape.volume(),
            shape.pitch(),
            SoundInstance.createUnseededRandom(),
            false,
            0,
            SoundInstance.Attenuation.NONE,
            0.0D,
            0.0D,
            0.0D,
            true));
    }
}
