package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.anchor.Songs;
import dev.qualeza.mindworks.net.StressPayload;

import java.util.Random;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

/**
 * Plays the datapack's songs, from the songs screen or for a memory. Other
 * parts of the client can register conditions under which no song may be
 * started from the screen.
 */
public final class SongPlayer {
	private static final int FADE_IN_TICKS = 40;

	/** Age at which the first stress report is sent, and until which a piece
	 * not yet active in the sound manager is still given time to start. */
	private static final int FIRST_REPORT = 60;

	@Nullable
	private static WarpedMusic piece;
	private static String playing = "";
	private static int age;

	/** How unsettled what's playing makes him, slewed toward the target. */
	private static float dread;

	/** Whether the current piece is playing for a memory. */
	private static boolean remembered;

	private static BooleanSupplier silenced = () -> false;

	private SongPlayer() {}

	public static void registerSilenced(BooleanSupplier when) {
		BooleanSupplier before = silenced;
		// Conditions only ever accumulate. Each new one is ORed onto the chain, and none is
		// removed.
		silenced = () -> before.getAsBoolean() || when.getAsBoolean();
	}

	public static boolean isPlaying() {
		return piece != null && !piece.isStopped();
	}

	/** How tense what's playing makes him, from nought to one. Rises while a
	 * scary song plays, fades back while it doesn't. */
	public static float dread() {
		return dread;
	}

	/** Whether {@code sound} is the piece currently playing here. */
	static boolean isSong(SoundInstance sound) {
		// Identity, not equality: only this exact instance counts.
		return sound != null && sound == piece;
	}

	/** Whether {@code sound} is the current piece and it is playing for a memory. */
	public static boolean isRemembered(SoundInstance sound) {
		return remembered && isSong(sound);
	}

	/** Whether a piece started for a memory is still playing. */
	public static boolean rememberedPlaying() {
		return remembered && isPlaying();
	}

	static String playing() {
		return isPlaying() ? playing : "";
	}

	/** Start a song, replacing whatever was already on. */
	static void play(Minecraft client, String id) {
		// Silencing only blocks this path. remember() ignores it.
		if (silenced.getAsBoolean()) {
			client.player.displayClientMessage(Component.translatable("mindworks.songs.wont_come"), true);
			return;
		}
		if (isPlaying() && playing.equals(id)) {
			return;
		}
		SoundEvent sound = ClientSongs.sound(client, id);
		if (sound == null) {
			return;
		}

		// stop() also clears remembered, so picking a song from the screen ends a memory's hold on
		// the music.
		stop();

		// Vanilla music mustn't play over it.
		client.getMusicManager().stopPlaying();

		piece = ClientSongs.forgotten(id)
				? new Forgotten(sound)
				: new WarpedMusic(sound, SoundSource.RECORDS, 1.0f, FADE_IN_TICKS, false, -1);
		client.getSoundManager().play(piece);
		playing = id;
		age = 0;
		DebugHud.event("song: " + id);
	}

	/**
	 * Bring a song back for a memory: as {@link #play}, but with the given
	 * fade-in, regardless of silencing, and marked as remembered.
	 */
	public static void remember(Minecraft client, String id, int fadeInTicks) {
		SoundEvent sound = ClientSongs.sound(client, id);
		if (sound == null) {
			return;
		}
		stop();
		client.getMusicManager().stopPlaying();
		piece = new WarpedMusic(sound, SoundSource.RECORDS, 1.0f, fadeInTicks, false, -1);
		client.getSoundManager().play(piece);
		playing = id;
		remembered = true;
		age = 0;
		DebugHud.event("song remembered: " + id);
	}

	/** Quiet the music a memory was carrying. */
	public static void fadeAway() {
		stop();
	}

	static void stop() {
		remembered = false;
		if (piece != null) {
			piece.fadeOut();
			piece = null;
		}
	}

	public static void tick(Minecraft client) {
		// Dread eases toward one while a scary song plays and the mind isn't
		// clear, and back toward nought otherwise.
		float target = isPlaying() && Songs.isScary(playing) && !Clarity.isClear() ? 1 : 0;
		// Moves 1% of the way toward the target each tick, so the change takes hundreds of ticks.
		dread += (target - dread) * 0.01f;

		if (piece == null) {
			return;
		}
		if (client.player == null) {
			// Out of the world: stop the piece outright.
			client.getSoundManager().stop(piece);
			piece = null;
			remembered = false;
			return;
		}
		// A newly played sound may not be active yet. Until age 60 that is not taken as the sound
		// manager dropping it.
		if (piece.isStopped() || (age > FIRST_REPORT && !client.getSoundManager().isActive(piece))) {
			// Finished, or the sound manager dropped it after it had time to start.
			piece = null;
			remembered = false;
			return;
		}

		// Silencing stops anything not playing for a memory.
		if (silenced.getAsBoolean() && !remembered) {
			stop();
			return;
		}
		// age stays put while paused, so pauses delay both the grace period and the reports.
		if (client.isPaused()) {
			return;
		}

		// Report listening to the server every 300 ticks, never for a memory's song.
		if (++age % 300 == FIRST_REPORT && !remembered
				&& ClientPlayNetworking.canSend(StressPayload.ID)) {
			// Sent at age 60, 360, 660 and so on. Stopped pieces and a memory's song never send.
			ClientPlayNetworking.send(new StressPayload(
					Songs.isScary(playing) ? 14 : 13));
		}
	}

	/**
	 * Music that gives out: short drop-outs where it loses its thread, and a
	 * lowered pitch.
	 */
	private static final class Forgotten extends WarpedMusic {
		private final Random random = new Random();
		private int hole;
		private int untilHole = 40;

		Forgotten(SoundEvent sound) {
			super(sound, SoundSource.RECORDS, 0.7f, FADE_IN_TICKS, true, -1);
		}

		@Override
		public void tick() {
			// Runs first, so the pitch and drop-out below act on this tick's values.
			super.tick();

			// Pull the pitch down a little.
			pitch *= 0.97f;

			// Drop out for a few ticks every so often.
			if (hole > 0) {
				hole--;
				volume *= 0.08f;
			} else if (--untilHole <= 0) {
				// Drop-outs last 8-32 ticks, with 30-149 ticks between them.
				hole = 8 + random.nextInt(25);
				untilHole = 30 + random.nextInt(120);
			}
		}
	}
}
