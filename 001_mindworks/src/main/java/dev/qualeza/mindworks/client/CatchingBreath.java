package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.net.StressPayload;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Notices the player catching their breath: enough sprinting within the last 20 seconds, then
 * standing still on the ground and looking down for a moment. That starts a {@link Breath} and,
 * if one started, reports it to the server.
 */

public final class CatchingBreath {

    private CatchingBreath() {
    }

    private static final int WINDOW_TICKS = 400;       // 20s of sprint history
    private static final int RUN_TICKS = 160;           // 8s of sprinting within the window
    private static final int HOLD_TICKS = 30;
    private static final float LOOK_DOWN = 45f;        // pitch at or past which the player looks down
    /**
     * Below 0.01 blocks a tick of horizontal motion.
     */
    private static final double STILL_SQ = 0.0001;

    /** The sprint trace: one flag per tick over the window, as a ring buffer. */
    private static final boolean[] SPRINTED = new boolean[WINDOW_TICKS];
    /**
     * Invariant: sprinted equals the number of true flags in SPRINTED, from 0 to 400.
     */
    private static int index, sprinted, held;

    static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        // Paused ticks are neither recorded nor counted toward the hold.
        if (player == null || client.isPaused()) return;
        boolean sprint = player.isSprinting();
        // The count changes only when the oldest slot's flag flips, which keeps it equal to the
        // flags in the window.
        if (SPRINTED[index] != sprint) {
            sprinted += sprint ? 1 : -1;
            SPRINTED[index] = sprint;
        }
        index = (index + 1) % WINDOW_TICKS;

        boolean still = player.onGround()
            && player.getDeltaMovement().horizontalDistanceSqr() < STILL_SQ
            && !player.input.hasForwardImpulse() && player.input.leftImpulse == 0;
        // Pitch grows downward, so 45 or more means looking down.
        if (sprinted < RUN_TICKS || !still || player.getXRot() < LOOK_DOWN) {
            held = 0;
            return;
        }

        if (++held >= HOLD_TICKS) {
            held = 0;
            // The history is cleared, so another breath needs a fresh 8 seconds of sprinting.
            Arrays.fill(SPRINTED, false);
            sprinted = 0;

            if (Breath.start()) {
                // Reported only when a breath actually started.
                ClientPlayNetworking.send(new StressPayload(9));
            }
        }
    }

}
