package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * A neuron dies. Then another. Then another. The dead share grows with the
 * time spent in the tangle, up to MAX_DEAD, one step after each dying stretch.
 */
final class Neurons {
    private static final float MAX_DEAD = 0.8f;
    /**
     * 24000 ticks, or 20 minutes at 20 ticks a second. At that point target reaches MAX_DEAD.
     */
    private static final int FULL_TICKS = 20 * 60 * 20;
    private static final int DYING_TICKS = 60;

    private static TanglePost post;
    private static int visit;
    private static float dead;
    private static int dying;

    private Neurons() {
    }

    static void init() {
        post = new TanglePost("tangle_neurons");
        // Adds five minutes of visit time, which raises target by 0.2.
        TestTriggers.register("tangle_neurons_die", client -> visit += 20 * 60 * 5);
    }

    static void tick(Minecraft client) {
        // Leaving the tangle brings the dead share back to zero.
        if (!TangleVisuals.active()) {
            visit = 0;
            dead = 0.0f;
            return;
        }
        if (client.isPaused()) return;

        visit += DebugHud.SPEED;
        float target = MAX_DEAD * Math.min(1.0f, visit / (float) FULL_TICKS);

        if (dying > 0) {
            dying--;
        } else if (target - dead >= 0.02f) {
            dying = DYING_TICKS;  // the dying takes a moment
        }
        // dead steps up only on the last tick of a dying stretch, by at most 0.02, and never past
        // target.
        if (dying == 1) {
            dead = Math.min(dead + 0.02f, target);
        }
    }

    static void render(DeltaTracker counter) {
        if (!post.begin()) return;

        post.set("Strength", 1.0f);
        post.set("Dead", dead);
        // counts down from 1 while a neuron is dying, rests at 1 otherwise
        post.set("Dying", dying > 0 ? Mth.clamp(dying / (float) DYING_TICKS, 0.0f, 1.0f) : 1.0f);

        post.draw(counter);
    }
}
