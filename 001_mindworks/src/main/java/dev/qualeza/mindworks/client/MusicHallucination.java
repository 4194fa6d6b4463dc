package dev.qualeza.mindworks.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A hallucination: under strain, a faint fragment of music plays that is not there,
 * then quietly fades once strain has stayed low for a while.
 *
 * <p>It never competes with real music, and stays silent while the player is singing.
 */
public final class MusicHallucination {
	static void init() {
		TestTriggers.register("phantom_music", client -> {
			if (phantom != null) {
				client.getSoundManager().stop(phantom);
			}
			start(client);
			// Starts the counter far below zero so the test fragment lingers: with strain low
			// throughout it takes 6 × 400 + 400 = 2800 ticks to fade, but any rise in strain
			// resets it to 0.
			calm = -CALM_TICKS * 6;
		});
	}

	/** The strain index must read at least this high before it can ever be heard. */
	public static final float FROM = 0.35f;
	private static final float VOLUME = 0.45f;
	private static final int FADE_IN_TICKS = 8 * 20;
	private static final int MIN_GAP = 30 * 20;
	private static final int MAX_GAP = 90 * 20;
	/** How long strain must stay low before a playing fragment fades out. */
	private static final int CALM_TICKS = 20 * 20;

	private static SoundInstance music;
	private static WarpedMusic phantom;
	private static int cooldown = MIN_GAP;
	private static int calm;
	private static BooleanSupplier silenced = () -> false;

	private MusicHallucination() {
	}

	/** Registers another reason to stay silent. */
	public static void registerSilenced(BooleanSupplier when) {
		BooleanSupplier before = silenced;
		// Each registration wraps the previous check; any single one returning true silences, and
		// older checks run first.
		silenced = () -> before.getAsBoolean() || when.getAsBoolean();
	}

	/** Called when real music begins: a phantom fragment must never shadow it. */
	public static void onMusic(SoundInstance started) {
		music = started;
		if (phantom != null) {
			phantom.fadeOut();
		}
	}

	public static boolean isPlaying() {
		return phantom != null && Minecraft.getInstance().getSoundManager().isActive(phantom);
	}

	public static void tick(Minecraft client) {
		if (client.player == null || client.isPaused()) {
			return;
		}
		if (silenced.getAsBoolean() || SongPlayer.isPlaying()) {
			if (phantom != null) {
				client.getSoundManager().stop(phantom);
				phantom = null;
			}
			return;
		}

		if (isPlaying()) {
			// Once the brain settles again, let the hallucination calm down with it.
			calm = WarpedMusic.strain() < FROM / 2 ? calm + 1 : 0;
			if (calm >= CALM_TICKS) {
				phantom.fadeOut();
			}
			return;
		}

		boolean musicPlaying = music != null && client.getSoundManager().isActive(music)
				&& client.options.getSoundSourceVolume(SoundSource.MUSIC) > 0f;
		if (musicPlaying || WarpedMusic.strain() < FROM) {
			// Real music or low strain holds the countdown.
			return;
		}
		if (--cooldown > 0) {
			return;
		}
		RandomSource random = client.level.getRandom();
		// nextInt(1200) gives 0 to 1199, so the next gap is 600 to 1799 ticks, counted only while
		// strain is high and no real music plays.
		cooldown = MIN_GAP + random.nextInt(MAX_GAP - MIN_GAP);
		calm = 0;
		start(client);
	}

	private static void start(Minecraft client) {
		Music situational = client.getSituationalMusic();
		phantom = new WarpedMusic(situational.getEvent().value(), SoundSource.AMBIENT, VOLUME, FADE_IN_TICKS);
		client.getSoundManager().play(phantom);
		DebugHud.event("hearing music that is not there");
	}
}
