package dev.qualeza.mindworks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * The thump of blood through the skull, driven by distress and dread.
 *
 * <p>It keys off {@link MindShader#heartPhase}, the shader's own clock, and plays whenever the beat comes around again.
 */
public final class Heartbeat {
	/** Below this distress, and without dread, nothing beats. */
	private static final float FROM = 0.35f;
	/** Phase at which a beat plays. */
	private static final float BEAT = 0.08f;

	/**
	 * Phase seen last tick; starts at zero.
	 */
	private static float lastPhase;

	private Heartbeat() {
	}

	public static void tick(Minecraft client) {
		// The beat belongs to the shader, not to the clock.
		float phase = MindShader.heartPhase();
		// A beat plays when the phase passes BEAT between ticks, including across the wrap: 0.9 to
		// 0.1 beats, and so does 0.05 to 0.02, a full turn.
		boolean beat = lastPhase < BEAT
				? phase >= BEAT || phase < lastPhase
				: phase < lastPhase && phase >= BEAT;

		// Updated before the early returns, so a stale phase cannot fire a beat on resume.
		lastPhase = phase;

		float distress = ClientMindState.distress();
		float dread = SongPlayer.dread();

		if (!beat || (distress < FROM && dread < 0.05f)) {
			return;
		}

		// Nothing while paused, without a player, or while seeing clearly.
		if (client.isPaused() || client.player == null || Clarity.isClear()) {
			return;
		}

		// Distress from 0.35 to 1 maps to 0 to 1, so 0.675 gives 0.5, unless 0.6 times dread is
		// larger.
		float t = Math.max(Mth.clamp((distress - FROM) / (1.0f - FROM), 0.0f, 1.0f), 0.6f * dread);

		client.getSoundManager().play(new SimpleSoundInstance(
				SoundEvents.WARDEN_HEARTBEAT.getLocation(),
				SoundSource.PLAYERS,
				Math.min(1.0f, (0.20f + 0.80f * t) * (1.0f + 0.5f * dread)), // louder,
				0.95f + 0.10f * t + 0.15f * dread,                           // and higher, as the panic takes hold
				SoundInstance.createUnseededRandom(),
				false,
				0,
				SoundInstance.Attenuation.NONE,
				0.0, 0.0, 0.0,
				true // relative to the listener: there is no source
		));
	}
}
