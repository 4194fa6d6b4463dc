package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Clock and compass dials wander away from their true reading as severity grows. In the critical
 * stage they also keep slowly spinning on top of the wandering.
 */
public final class DriftingDials {
    private static final float FROM = 0.3F;
    private static final float FULL = 0.9F;
    private static final float MAX_WANDER = 0.35F;
    private static final double SPIN_SECONDS = 20;

    private DriftingDials() {
    }

    /**
     * Value is a reading in turns and the result is wrapped into [0, 1) by Mth.frac. Below FROM,
     * or with no level, the true reading passes through untouched.
     */
    public static float apply(String kind, float value, int seed) {
        float severity = Clarity.isClear() ? 0 : ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        Minecraft client = Minecraft.getInstance();
        if (severity < FROM || client.level == null) {
            return value;
        }
        // Time in seconds, including the partial tick, so the needle moves smoothly between ticks.
        double t = (client.level.getGameTime() + client.getTimer().getGameTimeDeltaPartialTick(true)) / SPIN_SECONDS;
        // Each dial wanders on its own phase, so clocks and compasses never agree.
        double phase = seed * 0.37 + (kind.equals("clock") ? 1.3 : 0.0);
        // The weights 0.6 + 0.3 + 0.1 add up to 1, so wander stays within [-1, 1] and the offset
        // within MAX_WANDER, at most 0.35 of a turn.
        double wander = 0.6 * Math.sin(t * 0.9 + phase)
                + 0.3 * Math.sin(t * 2.3 + phase * 1.7)
                + 0.1 * Math.sin(t * 5.1 + phase * 0.3);
        double offset = smooth(FROM, FULL, severity) * MAX_WANDER * wander;
        // In the critical stage the dials also drift steadily round.
        if (ClientMindState.isCritical()) {
            // This grows without limit. At factor 0.5 it makes one full turn every 40 s, and at
            // factor 1 one every 20 s.
            offset += (0.5 + 0.5 * smooth(0.85F, 1.0F, severity)) * t / SPIN_SECONDS;
        }
        return (float) Mth.frac(value + offset);
    }

    private static float smooth(float from, float to, float value) {
        float x = Mth.clamp((value - from) / (to - from), 0.0F, 1.0F);
        // Smoothstep gives 0 at from and 1 at to, flat at both ends; halfway gives 0.5.
        return x * x * (3.0F - 2.0F * x);
    }
}
