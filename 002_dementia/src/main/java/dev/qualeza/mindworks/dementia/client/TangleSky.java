package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.TestTriggers;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The second sun, and the stars that won't appear.
 *
 * Outside the Tangle the sky is simply the sky and this leaves it alone. Inside it,
 * two things go subtly wrong.
 *
 * The second sun fades in beside the real one, sits there for a while, and fades out
 * again, with a long gap between appearances. Clarity cuts a showing short to its
 * fade-out and keeps a new one from starting.
 *
 * The stars are the other half: every now and then they drop out for a few seconds
 * and fade back.
 */
public final class TangleSky {
    /**
     * Holds only static state; every method is static.
     */
    private TangleSky() {}

    /** Ticks between second-sun appearances. */
    private static final int MIN_GAP = 600, MAX_GAP = 1_800;

    /**
     * Length of one second-sun showing in ticks, fades included. nextInt excludes its bound, so a
     * showing runs 300 to 699 ticks.
     */
    private static final int MIN_TICKS = 300, MAX_TICKS = 700;

    private static final int FADE_TICKS = 60;

    /** Chance per idle tick that the stars drop out for a few seconds. */
    private static final float STARS_OUT_CHANCE = 1.0F / 1_200.0F;
    /**
     * A drop-out lasts 60 to 399 ticks.
     */
    private static final int MIN_STARS_OUT = 60, MAX_STARS_OUT = 400;
    /** How fast the starlight fades in and back (units per tick). */
    private static final float STARS_FADE = 0.05F;

    private static boolean twoSuns;
    /**
     * Not reset on leaving the Tangle, so the countdown carries over to the next stay.
     */
    private static int gap = MIN_GAP;
    private static int age;
    private static int length;
    private static boolean northward;

    private static int starsOut;
    private static float stars, prevStars;

    private static boolean inTangle;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(TangleSky::tick);
        TestTriggers.register("tangle_two_suns", client -> start(client.level.getRandom()));
        TestTriggers.register("tangle_stars_out", client -> starsOut = MAX_STARS_OUT);
    }

    private static void tick(Minecraft client) {
        if (client.isPaused()) return;

        // Saved before this tick's change so stars() can interpolate between the two ticks.
        prevStars = stars;
        inTangle = client.player != null && TangleShadows.inTangle(client.level);
        if (!inTangle) {
            // Leaving the world mid-event must not leave two suns in the daytime elsewhere.
            twoSuns = false;
            starsOut = 0;
            prevStars = stars = 0.0F;
            return;
        }

        RandomSource random = client.level.getRandom();

        // ── the stars ────────────────────────────────────────────────────────
        if (starsOut > 0) {
            starsOut--;
        } else if (random.nextFloat() < STARS_OUT_CHANCE) {
            starsOut = MIN_STARS_OUT + random.nextInt(MAX_STARS_OUT - MIN_STARS_OUT);
        }
        float target = starsOut > 0 ? 0.0F : 1.0F;
        // Moves at most 0.05 a tick, so a full fade either way takes 20 ticks.
        stars += Mth.clamp(target - stars, -STARS_FADE, STARS_FADE);

        // ── the second sun ───────────────────────────────────────────────────
        if (twoSuns) {
            // Clarity skips straight to the fade-out.
            if (Clarity.isClear() && age < length - FADE_TICKS) age = length - Math.min(age, FADE_TICKS);

            if (++age >= length) {
                twoSuns = false;
            }
            // The gap does not count down while a sun is showing. start() has already drawn the
            // next one.
            return;
        }

        // Clarity pauses the countdown without resetting it.
        if (Clarity.isClear()) return;

        if (--gap <= 0) {
            start(random);
        }
    }

    private static void start(RandomSource random) {
        twoSuns = true;
        age = 0;
        length = MIN_TICKS + random.nextInt(MAX_TICKS - MIN_TICKS);
        // Drawn now but only counted once this showing ends: 600 to 1,799 ticks.
        gap = MIN_GAP + random.nextInt(MAX_GAP - MIN_GAP);
        northward = random.nextBoolean();
    }

    /** Second-sun brightness, 0 when there is none. */
    public static float secondSunAlpha() {
        if (!twoSuns) return 0.0F;
        // Fade in and out across the event, so it does not flash into existence and
        // vanish.
        float in = age / (float) FADE_TICKS;
        // For example, with length 400, age 30 gives in 0.5 and age 370 gives out 0.5. Full
        // brightness lies between.
        float out = (length - age) / (float) FADE_TICKS;
        return Mth.clamp(Math.min(in, out), 0.0F, 1.0F);
    }

    /** Which side of the real sun it sits on: -1 when northward, otherwise 1. */
    public static float secondSunDirection() {
        return northward ? -1.0F : 1.0F;
    }

    /** The star brightness to use in place of the real one. */
    public static float stars(float real, float tickDelta) {
        // Outside the Tangle the real brightness passes through untouched.
        if (!inTangle) return real;
        return Mth.lerp(tickDelta, prevStars, stars);
    }
}
