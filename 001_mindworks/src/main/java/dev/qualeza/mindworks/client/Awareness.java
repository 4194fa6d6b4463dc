package dev.qualeza.mindworks.client;

import net.minecraft.client.Minecraft;

/**
 * The "you notice" moment: a rare bright pulse that catches the player's attention,
 * with a breath starting on its own. Rate-capped, and skipped at the critical tier
 * and under Clarity.
 */
public final class Awareness {
    private static final int COOLDOWN_TICKS = 300;
    private static final int FLASH_TICKS = 20;
    private static int cooldown;
    private static int flash;

    private Awareness() {
    }

    public static void tick(final Minecraft client) {
        // Pausing freezes both counters.
        if (client.isPaused()) {
            return;
        }

        if (cooldown > 0) {
            cooldown--;
        }

        if (flash > 0) {
            flash--;
        }
    }

    public static void notice() {
        final Minecraft client = Minecraft.getInstance();

        // only while some severity is present, below the critical tier, and not under Clarity.
        final boolean eligible = cooldown <= 0
            && client.player != null
            && !(ClientMindState.maxSeverity() <= 0.0F)
            && !ClientMindState.isCritical()
            && !Clarity.isClear();

        if (!eligible) {
            return;
        }

        // At most one pulse per 300 unpaused ticks, counted from the last pulse.
        cooldown = COOLDOWN_TICKS;
        flash = FLASH_TICKS;
        // Does nothing if a breath is already running, so a pulse can happen without a breath.
        Breath.catchBreath();
    }

    /** 0..1, 1 at the peak of the pulse. */
    public static float flash() {
        // Falls linearly from 1 to 0 over 20 ticks; for example, 10 ticks left gives 0.5.
        return flash / (float) FLASH_TICKS;
    }
}
