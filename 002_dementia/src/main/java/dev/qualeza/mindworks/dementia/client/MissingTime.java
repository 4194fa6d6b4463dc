package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.RandomSource;

/**
 * Missing Time: the tangle occasionally eats a moment of consciousness. The
 * screen goes black and the player comes to facing somewhere else entirely and
 * holding a different slot - with no memory of the turn.
 *
 * <p>The skip happens under the blink, so it goes unseen. Purely client-side;
 * only fires inside the tangle.
 */
public final class MissingTime {

    /** Ticks between skips: 60-180 seconds. */
    private static final int MIN_TICKS = 20 * 60;
    /**
     * nextInt(MAX_TICKS - MIN_TICKS) gives 0..2399, so each wait is 1200..3599 ticks, or 60 to
     * just under 180 seconds.
     */
    private static final int MAX_TICKS = 20 * 180;
    /** How long the skip-blackout lasts, quick (~2s). */
    private static final int BLACK_TICKS = 40;
    /** Point during the blackout at which the view/slot are reset. */
    private static final int SHIFT_AT = 20;

    /**
     * Starts at the minimum, so the first skip comes no sooner than a minute into the tangle.
     */
    private static int wait = MIN_TICKS;
    /** Countdown of the blackout; -1 when not in one. */
    private static int black = -1;

    private MissingTime() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(MissingTime::tick);
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null || client.isPaused()) return;
        if (!TangleShadows.inTangle(client.level)) {
            // Leaving the tangle restarts the countdown and drops any blackout in progress, so a
            // skip cut short never shifts.
            wait = MIN_TICKS;
            black = -1;
            return;
        }
        RandomSource rng = client.level.getRandom();

        // Mid-blackout: perform the skip partway through, then let it lift.
        if (black >= 0) {
            // The post-decrement runs 41 ticks for values 40..0. The shift lands on the 21st tick,
            // mid-blackout, while the screen is black.
            if (black-- == SHIFT_AT) {
                shift(player, rng);
            }
            return;
        }

        // While Clarity is clear or a screen is open, wait keeps falling below zero. The skip then
        // fires on the first tick both clear.
        if (--wait > 0 || Clarity.isClear() || client.screen != null) return;
        wait = MIN_TICKS + rng.nextInt(MAX_TICKS - MIN_TICKS);
        black = BLACK_TICKS;
        TangleBlink.start(BLACK_TICKS);           // black out over the loss of time
    }

    /** The lost moment: snap to a new facing, a different slot, and a jump in tangle time. */
    private static void shift(LocalPlayer player, RandomSource rng) {
        // Adds 90..270 degrees, so the new facing is always at least a quarter turn from the old
        // one.
        float yaw = player.getYRot() + (90.0F + rng.nextFloat() * 180.0F);
        player.setYRot(yaw);
        // Keeps the head in line with the body so the view doesn't split.
        player.setYHeadRot(player.getYRot());
        // Pitch lands within ±20 degrees of level, whatever it was before.
        player.setXRot((rng.nextFloat() - 0.5F) * 40.0F);
        // Any of the nine hotbar slots, 0-8.
        player.getInventory().selected = rng.nextInt(9);
        TangleTime.jump(rng);
    }
}
