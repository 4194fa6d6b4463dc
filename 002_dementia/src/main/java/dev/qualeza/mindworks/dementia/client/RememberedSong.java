package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.SongPlayer;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.net.TangleMusicPayload;
import dev.qualeza.mindworks.dementia.net.TangleSongPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Plays a remembered song a moment after the server asks: poison_crystal for
 * the song message, or whichever song the music message names, noting whether
 * that one was heard together.
 */
public final class RememberedSong {
	private RememberedSong() {}

	private static final int DELAY_TICKS = 30;
	private static final int FADE_TICKS = 100;
	private static final String SONG = "mindworks_dementia:poison_crystal";

	private static int delay = -1;
	private static String next = SONG;
	private static boolean together;

	public static void init() {
		// The song message always means poison_crystal.
		ClientPlayNetworking.registerGlobalReceiver(TangleSongPayload.ID, (payload, context) -> {
			next = SONG;
			delay = DELAY_TICKS;
		});
		ClientPlayNetworking.registerGlobalReceiver(TangleMusicPayload.ID, (payload, context) -> {
			next = payload.song();
			delay = DELAY_TICKS;
			together |= payload.together();
		});
		// Debug hooks to play either song now.
		TestTriggers.register("tangle_together_song", client -> {
				next = "mindworks_dementia:lost_in_my_mind";
				delay = DELAY_TICKS;
			});
		TestTriggers.register("tangle_song", client -> {
				next = SONG;
				delay = DELAY_TICKS;
			});
		ClientTickEvents.END_CLIENT_TICK.register(RememberedSong::tick);
	}

	private static void tick(Minecraft client) {
		if (client.player == null) {
			delay = -1;
			together = false;
			return;
		}
		// Leaving the Tangle ends being together.
		if (client.level != null && client.level.dimension() != MindworksDementia.TANGLE)
			together = false;
		if (delay < 0 || client.isPaused())
			return;
		if (--delay < 0) {
			SongPlayer.remember(client, next, FADE_TICKS);
			if (next.equals(SONG))
				client.player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.song_remembered"), true);
		}
	}

	/**
	 * Whether a song heard together has come since entering the Tangle.
	 */
	public static boolean together() {
		return together;
	}
}
