package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Items;

/**
 * The music box.
 *
 * Hold a clock once the illness has taken hold and it ticks, once a second. Past the
 * midpoint of the illness the ticks grow unsteady, and when the level is critical the
 * mechanism goes wrong outright, double-ticking or skipping. Clarity keeps it steady.
 */
public final class TickingClock {
    private TickingClock() {}

    /** Severity below which the clock stays silent. */
    private static final float FROM = 0.3F;
    /** A steady tick interval, in client ticks. */
    private static final int SECOND = 20;

    /**
     * Zeroed when the clock is not held, so picking it up ticks on the very next client tick.
     */
    private static int wait;
    private static boolean tock;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(TickingClock::tick);
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null || client.isPaused()) return;

        // Recomputed every tick rather than latched.
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        boolean held = player.getMainHandItem().is(Items.CLOCK) || player.getOffhandItem().is(Items.CLOCK);
        if (!held || severity < FROM) {
            wait = 0;
            return;
        }

        if (--wait > 0) return;

        // Alternate between two pitches: tick, tock.
        tock = !tock;
        // No attenuation and a relative position: it plays at the listener wherever the player
        // stands.
        client.getSoundManager().play(new SimpleSoundInstance(
                SoundEvents.NOTE_BLOCK_HAT.value().getLocation(),
                SoundSource.PLAYERS,
                0.18F, tock ? 1.6F : 2.0F,
                SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));

        wait = next(severity, player.getRandom());
    }

    /** The delay to the next tick, in client ticks. */
    private static int next(float severity, RandomSource random) {
        // Checked before the critical roll, so clarity also overrides double ticks and skips.
        if (Clarity.isClear()) return SECOND;

        // Otherwise the interval jitters, by up to eight ticks either way, growing in
        // from severity 0.6 to full.
        float dementia = Mth.clamp((severity - 0.6F) / 0.4F, 0, 1);
        int jitter = (int) (dementia * 8);
        // nextInt(2j + 1) - j spans -j to j inclusive.
        int interval = SECOND + (jitter > 0 ? random.nextInt(2 * jitter + 1) - jitter : 0);

        // When critical the mechanism jumps outright: a quick double tick or a long
        // skip, rather than a smooth slowing.
        if (ClientMindState.isCritical()) {
            float roll = random.nextFloat();
            // Roughly 12% of the time the next tick comes after 3 ticks, and 10% of the time it is
            // skipped for 40 to 79 ticks. Otherwise the jittered interval is used.
            if (roll < 0.12F) return 3;
            if (roll < 0.22F) return 40 + random.nextInt(40);
        }
        return interval;
    }
}
