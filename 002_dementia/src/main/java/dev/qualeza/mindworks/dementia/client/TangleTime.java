package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Where the Tangle keeps its hours.
 *
 * While in the Tangle the rendered sky angle and moon phase are shifted away from the
 * real time of day: the clock holds still, drifts, rushes, rewinds or stutters, in
 * modes picked at random every few seconds. The real time of day is untouched.
 */
public final class TangleTime {
    private TangleTime() {}

    private enum Mode { STILL, DRIFT, RUSH, REWIND, STUTTER }

    /** How likely each mode is, in the same order as the enum. Still time dominates. */
    private static final int[] WEIGHTS = {4, 3, 1, 2, 2};

    private static final int MIN_TICKS = 100;
    private static final int MAX_TICKS = 300;

    /** Fraction of a day cycle added per tick while drifting. */
    private static final double DRIFT_PER_TICK = 0.0015;
    /** Fraction of a day cycle added per tick while rushing. */
    private static final double RUSH_PER_TICK = 0.02;
    /**
     * Fraction of a day cycle taken off per tick while rewinding. This can drive offset below
     * zero.
     */
    private static final double REWIND_PER_TICK = -0.006;
    /** How fast a stopped clock finds the present again, as a fraction of the gap per
     *  tick. */
    private static final double RETURN_EASE = 0.03;

    /**
     * A stutter holds each frame for 10 to 29 ticks.
     */
    private static final int STUTTER_MIN = 10;
    private static final int STUTTER_MAX = 30;

    private static Mode mode = Mode.STILL;
    private static int left;
    private static int stutter;

    /** How far render time has run ahead of real time, in days. */
    private static double offset, prevOffset;

    /** Extra moon phases the clock has slipped by. */
    private static int moonShift;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(TangleTime::tick);
    }

    private static void tick(Minecraft client) {
        if (client.isPaused()) return;

        // STUTTER and jump() overwrite this again so that a jump lands at once instead of sweeping
        // across the sky.
        prevOffset = offset;

        if (client.player == null || !TangleShadows.inTangle(client.level)) {
            // Let go entirely: walking out of the Tangle should not strand any of it.
            mode = Mode.STILL;
            left = 0;
            prevOffset = offset = 0;
            moonShift = 0;
            return;
        }

        RandomSource random = client.level.getRandom();

        // Clarity holds the clock still.
        if (Clarity.isClear()) {
            mode = Mode.STILL;
            // Once clarity ends, STILL keeps running for up to 100 more ticks before a new mode is
            // picked.
            left = 100;
        } else if (--left <= 0) {
            mode = pick(random);
            left = MIN_TICKS + random.nextInt(MAX_TICKS - MIN_TICKS);
            // With stutter at zero, a fresh STUTTER jumps on its first tick.
            stutter = 0;
        }

        switch (mode) {
            case STILL -> {
                // Ease back toward the nearest whole day.
                double home = Math.round(offset);
                offset += (home - offset) * RETURN_EASE;
            }
            case DRIFT -> offset += DRIFT_PER_TICK;
            case RUSH -> {
                // Each whole day passed is a step the moon phase has to notice.
                double before = Math.floor(offset);
                offset += RUSH_PER_TICK;
                if (Math.floor(offset) != before) {
                    // At 0.02 a tick, at most one day boundary can be crossed per tick.
                    moonShift++;
                }
            }
            case REWIND -> offset += REWIND_PER_TICK;
            case STUTTER -> {
                // One frame held, the next jumped elsewhere, with nothing between to
                // say time passed.
                if (--stutter <= 0) {
                    stutter = STUTTER_MIN + random.nextInt(STUTTER_MAX - STUTTER_MIN);
                    // Jump to a random point in the current day and freeze there.
                    offset = Math.floor(offset) + random.nextDouble();
                    prevOffset = offset;
                    // And the moon phase jumps with it.
                    moonShift += random.nextInt(8);
                }
            }
        }
    }

    private static Mode pick(RandomSource random) {
        int total = 0;
        for (int w : WEIGHTS) total += w;
        int roll = random.nextInt(total);
        for (int i = 0; i < WEIGHTS.length; i++) {
            roll -= WEIGHTS[i];
            if (roll < 0) return Mode.values()[i];
        }
        // The loop always returns first while every weight is positive.
        return Mode.STILL;
    }

    /** Snap the clock ahead by some tenths of a day. */
    public static void jump(RandomSource random) {
        // Between 0.2 and 0.7 of a day.
        double days = 0.2 + random.nextDouble() * 0.5;
        offset += days;
        prevOffset = offset;
        moonShift += 1 + random.nextInt(3);
    }

    /** The sky angle (0..1, one full day cycle between). */
    public static float skyAngle(ClientLevel world, float real, float tickDelta) {
        if (!TangleShadows.inTangle(world)) return real;
        double shifted = real + Mth.lerp(tickDelta, prevOffset, offset);
        // Keeps only the fractional part, so negative offsets wrap too. Real 0.1 with offset -0.3
        // gives 0.8.
        return (float) (shifted - Math.floor(shifted));
    }

    /** The moon phase, 0..7, having slipped with the clock. */
    public static int moonPhase(ClientLevel world, int real) {
        if (!TangleShadows.inTangle(world)) return real;
        // floorMod keeps the result in 0..7 for any shift.
        return Math.floorMod(real + moonShift, 8);
    }
}
