/*
 * Holds a captured frame on screen now and then. tick counts a random gap down by the tangle pace,
 * pausing while Clarity is clear, then start arms one capture and a hold of HOLD_TICKS. render
 * passes both flags to the tangle_freeze post pass.
 */
package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.TestTriggers;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/**
 * Frozen moments. Now and then a frame is captured and held on screen for a
 * few ticks. The countdown to the next one stops while Clarity is clear.
 */
final class FrozenMoments {
    /**
     * At 20 ticks a second the gap runs from 800 to 2400 ticks, 40 to 120 seconds.
     */
    private static final int MIN_GAP = 20 * 40;
    private static final int MAX_GAP = 20 * 120;
    private static final int HOLD_TICKS = 10;

    private static TanglePost post;
    private static int gap = MIN_GAP;
    private static int hold;
    private static boolean capture;

    private FrozenMoments() {
    }

    static void init() {
        post = new TanglePost("tangle_freeze");
        TestTriggers.register("tangle_freeze", client -> start());
    }

    static void tick(Minecraft client) {
        if (!TangleVisuals.active() || client.isPaused()) return;

        if (hold > 0) {
            hold--;
            return;
        }
        if (Clarity.isClear()) return;

        gap -= TangleVisuals.pace();
        if (gap <= 0) {
            // nextInt(1600) gives 800 to 2399 ticks until the next freeze.
            gap = MIN_GAP + client.level.getRandom().nextInt(MAX_GAP - MIN_GAP);
            start();
        }
    }

    private static void start() {
        hold = HOLD_TICKS;
        capture = true;
    }

    static void render(DeltaTracker counter) {
        if (hold <= 0 && !capture) return;
        if (!post.begin()) return;

        post.set("Capture", capture ? 1.0f : 0.0f);
        post.set("Hold", hold > 0 ? 1.0f : 0.0f);
        // Cleared after one frame, so only the first rendered frame is captured and later frames
        // only hold it.
        capture = false;

        post.draw(counter);
    }
}
