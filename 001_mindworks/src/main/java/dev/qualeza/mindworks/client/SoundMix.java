package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.client.mixin.SourceAccessor;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;
import org.slf4j.LoggerFactory;

/**
 * The world turning muffled: every engine source gets a shared low-pass filter
 * that deepens with the mind's severity, alongside a hum and a ringing loop.
 */
public final class SoundMix {
	/** Severity at which the muffling starts to rise. */
	private static final float FROM = 0.5f;
	private static final float EASE = 0.01f;

	/** Most of the high frequencies the muffling takes away. */
	private static final float HIGHS_LOST = 0.75f;

	/** Share of the muffling and detune a song gets. */
	private static final float SONG_SHARE = 1f / 3f;

	/** Gain left for other sounds while a remembered song plays. */
	private static final float DUCKED = 0.4f;

	// Peak volume of the hum loop.
	private static final float HUM_VOLUME = 0.5f;

	// Peak volume of the ringing loop, which only starts near the top of severity.
	private static final float TINNITUS_VOLUME = 0.05f;

	private static final SoundEvent HUM = SoundEvent.createVariableRangeEvent(MindworksCore.id("hum"));
	private static final SoundEvent TINNITUS = SoundEvent.createVariableRangeEvent(MindworksCore.id("tinnitus"));

	private static float level;
	private static float ringing;

	/** Eases toward one while a song is playing. */
	private static float song;

	/** Gain for other sounds, easing down while a remembered song plays. */
	private static float duck = 1f;

	@Nullable
	private static Loop hum;
	@Nullable
	private static Loop tinnitus;

	/** An OpenAL low-pass filter, shared by every source. Made on first use;
	 * {@link #broken} stops retrying on every sound once a context won't make
	 * one. */
	private static int filter;
	private static volatile boolean broken;

	/** Whether any source carries a filter now - the off state resets them all
	 * once, rather than touching every source of every sound for every frame. */
	private static boolean filtered;

	private SoundMix() {}

	public static float level() {
		return level;
	}

	/** Pitch offset for synced effects, faint so it bends rather than warps. */
	public static float detune(boolean song) {
		return 1 - 0.04f * level * (song ? SONG_SHARE : 1);
	}

	public static void tick(Minecraft client) {
		boolean live = client.player != null && !Clarity.isClear();
		// Smoothstep over severity 0.5-1. Severity 0.75 gives 0.5, and anything at or below 0.5
		// gives 0.
		float target = live ? smooth(FROM, 1, ClientMindState.maxSeverity()) : 0;
		float ring = live ? smooth(0.85f, 1, ClientMindState.maxSeverity()) : 0;

		if (client.player == null) {
			// Out of the world: drop the effect at once rather than easing.
			ringing = 0;
			// Zeroed before easing, so the next line only moves a 0 toward its target.
			level = 0;
		}
		// Eases 1% of the gap per tick.
		level += (target - level) * EASE;
		ringing += (ring - ringing) * EASE;

		// While a song is playing it is the sound, so the mix gives room to it.
		song += ((SongPlayer.isPlaying() ? 1 : 0) - song) * 0.05f;

		// Other sounds duck while a remembered song plays.
		duck += ((SongPlayer.rememberedPlaying() ? DUCKED : 1) - duck) * 0.05f;
		// A playing song leaves the hum at 40%. The ringing goes entirely as the song's weight
		// nears 1.
		float quiet = 1 - 0.6f * song;
		hum = keep(client, hum, HUM, HUM_VOLUME * level * quiet);
		tinnitus = keep(client, tinnitus, TINNITUS, TINNITUS_VOLUME * ringing * (1 - song));
	}

	/** Keep a background loop playing toward the given volume, starting a new
	 * one if the old one died. */
	@Nullable
	private static Loop keep(Minecraft client, @Nullable Loop loop, SoundEvent sound, float volume) {
		// A loop that is inactive but under 41 ticks old is kept, since it may not have started
		// yet.
		if (loop != null && (loop.isStopped() || (!client.getSoundManager().isActive(loop) && loop.age > 40))) {
			loop = null;
		}
		// No new loop for a near-silent volume. Loop.tick stops one that has faded that low.
		if (loop == null && volume > 0.003f && client.player != null) {
			loop = new Loop(sound);
			client.getSoundManager().play(loop);
		}
		if (loop != null) {
			loop.target = volume;
		}
		return loop;
	}

	/** The high-frequency gain for {@code sound}: untouched for the loops, a
	 * remembered song, or when there is no muffling; a song gets only a share. */
	private static float highs(SoundInstance sound) {
		if (sound instanceof Loop || level < 0.002f || SongPlayer.isRemembered(sound)) {
			return 1;
		}
		return 1 - HIGHS_LOST * level * (SongPlayer.isSong(sound) ? SONG_SHARE : 1);
	}

	/**
	 * The overall gain for {@code sound}: everything except the loops and the
	 * playing song is ducked.
	 */
	private static float gain(SoundInstance sound) {
		return sound instanceof Loop || SongPlayer.isSong(sound) ? 1 : duck;
	}

	// Nothing to filter: no muffling and no ducking.
	private static boolean off() {
		// Both thresholds must hold. Either muffling or ducking alone keeps the filter in use.
		return level < 0.002f && duck > 0.999f;
	}

	/** Point a source at the shared filter with the given gains - or take the
	 * filter off when neither gain is lowered. */
	private static void apply(int source, float gain, float highs) {
		if (broken) {
			return;
		}
		try {
			// A valid id that isn't a filter now (such as after a new context) makes a fresh one.
			if (filter == 0 || !EXTEfx.alIsFilter(filter)) {
				// The filter extension is optional, and where it's missing every
				// one of these calls is a null pointer. `alGenFilters` is the
				// check: without it there's no filter to hang anything on.
				if (AL.getCapabilities().alGenFilters == 0) {
					broken = true;
					return;
				}
				filter = EXTEfx.alGenFilters();
				EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
			}
			// At unity the filter is detached rather than set to pass everything.
			if (highs >= 0.999f && gain >= 0.999f) {
				AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
				return;
			}
			// The ducking is off the same filter's low-pass gain rather than a
			// second filter on the source.
			EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, gain);
			EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, highs);
			AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);
		} catch (Throwable e) {
			broken = true;
			// The mixer carries on, unmuffled, rather than the game dying to save
			// a filter.
			LoggerFactory.getLogger("mindworks/sound").warn("no OpenAL low-pass: {}", e.toString());
		}
	}

	/** Filter every source in {@code sources}, or clear them once when the
	 * effect has just turned off. */
	public static void pass(Map<SoundInstance, ChannelAccess.ChannelHandle> sources) {
		// Once off, one more pass clears every source, then filtered drops to false and later
		// passes do nothing.
		if (broken || (off() && !filtered)) {
			return;
		}
		filtered = !off();
		sources.forEach((sound, manager) -> start(sound, manager));
	}

	/**
	 * Filter one source, on its channel's own thread.
	 */
	public static void start(SoundInstance sound, @Nullable ChannelAccess.ChannelHandle manager) {
		if (broken || manager == null || (off() && !filtered)) {
			return;
		}
		float highs = highs(sound);
		float gain = gain(sound);
		// Runs on the channel's thread, which is why broken is volatile. The gains are computed
		// here, beforehand.
		manager.execute(source -> apply(((SourceAccessor) source).mindworks$pointer(), gain, highs));
	}

	private static float smooth(float from, float to, float value) {
		float x = Mth.clamp((value - from) / (to - from), 0, 1);
		// Smoothstep: x = 0.25 gives 0.15625, and x = 0.5 gives 0.5.
		return x * x * (3 - 2 * x);
	}

	private static final class Loop extends AbstractTickableSoundInstance {
		private float target;
		private int age;

		Loop(SoundEvent sound) {
			super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
			this.looping = true;
			this.relative = true;
			this.attenuation = Attenuation.NONE;
			// Starts nearly silent and eases toward its target. canStartSilent lets it begin at
			// that volume.
			this.volume = 0.01f;
		}

		@Override
		public boolean canStartSilent() {
			return true;
		}

		@Override
		public void tick() {
			this.age++;
			this.volume += (this.target - this.volume) * 0.05f;
			// Only stops once both the target and the eased volume are near silent.
			if (this.target <= 0.003f && this.volume < 0.004f) {
				this.stop();
			}
		}
	}
}
