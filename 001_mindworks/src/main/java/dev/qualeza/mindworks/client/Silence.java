package dev.qualeza.mindworks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * While the mind is critical, every so often the master volume drops to
 * nothing, holds, and comes back.
 */
public final class Silence {
	private static final int FADE_OUT = 10;
	private static final int SILENT = 60;
	private static final int RETURN = 20;

	/** Between drops, debug speed honoured. */
	private static final int MIN_GAP = 20 * 60 * 4;
	private static final int MAX_GAP = 20 * 60 * 8;

	/**
	 * At least 1, so the gaps divide safely. Both gaps shrink by the same factor.
	 */
	private static final int DEBUG_SPEED = Math.max(1, DebugHud.SPEED / 5);

	// Lowest gain applied, so the master never reaches exactly zero.
	private static final float QUIETEST = 0.0001f;

	private static int cooldown = MIN_GAP / DEBUG_SPEED;

	/** Ticks into the current drop, or negative while he can hear. */
	private static int phase = -1;

	private Silence() {}

	public static void tick(Minecraft client) {
		// Leaving the world puts the volume back so it isn't left low.
		if (client.player == null) {
			restore(client);
			return;
		}
		if (client.isPaused()) {
			// Hold mid-drop rather than letting the pause keep fading the world.
			return;
		}

		if (phase >= 0) {
			phase++;
			float master = client.options.getSoundSourceVolume(SoundSource.MASTER);
			// A drop lasts 90 ticks. The gain falls over 0-9 (phase 5 gives 0.5), is 0 over 10-69,
			// and climbs over 70-89.
			float gain = phase < FADE_OUT ? 1 - phase / (float) FADE_OUT
					: phase < FADE_OUT + SILENT ? 0 : (phase - FADE_OUT - SILENT) / (float) RETURN;
			// Restore once the drop has run its course, or as soon as the mind clears.
			if (phase >= FADE_OUT + SILENT + RETURN || Clarity.isClear()) {
				restore(client);
			} else {
				// Scales the options' master volume rather than the live one, so restoring just
				// reapplies the options value.
				client.getSoundManager().updateSourceVolume(SoundSource.MASTER, master * Mth.clamp(gain, QUIETEST, 1f));
			}
			return;
		}

		if (ClientMindState.isCritical() && --cooldown <= 0) {
			// Gives 4800 to 9599 ticks before the debug division.
			cooldown = (MIN_GAP + client.level.getRandom().nextInt(MAX_GAP - MIN_GAP)) / DEBUG_SPEED;
			phase = 0;
			DebugHud.event("silence");
		}
	}

	private static void restore(Minecraft client) {
		if (phase >= 0) {
			phase = -1;
			client.getSoundManager().updateSourceVolume(SoundSource.MASTER,
					client.options.getSoundSourceVolume(SoundSource.MASTER));
		}
	}
}
