package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.anchor.Songs;
import dev.qualeza.mindworks.net.SongsPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.JukeboxSong;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side song memory: the songs the server says you know, which of them are
 * currently forgotten, and songs started by the server to be played here.
 */
public final class ClientSongs {
    /** Ticks in one in-game day. */
    private static final long DAY = 24000L;

    /** Largest chance of forgetting a known song, reached at full severity. */
    private static final float MOST_FORGOTTEN = 0.7f;
    /** Known songs by id, with the game time each was named. */
    private static Map<String, Long> songs = Map.of();
    /** Game time until which every song is forgotten. */

    private static long forgetAllUntil;
    private ClientSongs() {}

    static void init() {
        ClientPlayNetworking.registerGlobalReceiver(SongsPayload.ID,
                (payload, context) -> {
                    // Each payload replaces the whole known-song map; nothing is merged.
                    songs = Map.copyOf(payload.songs());
                    if (!payload.started().isEmpty()) SongPlayer.play(context.client(), payload.started());
                });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            songs = Map.of();
            forgetAllUntil = 0L;
        });

        // Hides the name of unknown or forgotten discs in their tooltip.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            JukeboxPlayable playable = stack.get(DataComponents.JUKEBOX_PLAYABLE);
            Minecraft client = Minecraft.getInstance();
            // Without a disc, a world or any severity the tooltip stays as is; at zero severity
            // every name shows.
            if (playable == null || client.level == null || ClientMindState.maxSeverity() <= 0f) return;
            Holder<JukeboxSong> song = playable.song().unwrap(client.level.registryAccess()).orElse(null);
            // A song that cannot be resolved to a registry key keeps its tooltip.
            if (song == null || song.unwrapKey().isEmpty()) return;
            String id = song.unwrapKey().get().location().toString();
            // Known and remembered songs keep their name; songs never known are hidden too.
            if (songs.containsKey(id) && !forgotten(id)) return;
            String name = song.value().description().getString();
            for (int i = 0; i < lines.size(); i++) {
                // Lines are matched by text, so every tooltip line equal to the song description
                // is replaced.
                if (lines.get(i).getString().equals(name)) {
                    lines.set(i, Component.translatable("mindworks.songs.tooltip.unknown")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        });
    }

    static List<String> kept() {
        List<String> ids = new ArrayList<>(songs.keySet());
        // Oldest named first.
        ids.sort((a, b) -> Long.compare(songs.get(a), songs.get(b)));
        return ids;
    }

    /** Whether a known song is forgotten right now; songs named within the last day never are. */
    static boolean forgotten(String id) {
        Minecraft client = Minecraft.getInstance();
        Long named = songs.get(id);
        // An unknown song is not forgotten, only unknown; a clear moment makes every song
        // remembered.
        if (named == null || client.level == null || Clarity.isClear()) return false;
        long now = client.level.getGameTime();
        // forgetAll overrides the one-day grace.
        if (now < forgetAllUntil) return true;
        // Example: a song named at tick 10000 cannot be forgotten before tick 34000.
        if (now - named < DAY) return false;
        // Zero chance up to severity 0.5, rising smoothly to 0.7 at severity 1; at 0.75 smooth
        // gives 0.5, so the chance is 0.35.
        float chance = MOST_FORGOTTEN * smooth(0.5f, 1f, ClientMindState.maxSeverity());
        // Seeded by song and day, so the result holds for the whole day.
        return new Random(id.hashCode() * 341873128712L + now / DAY).nextFloat() < chance;
    }

    static void forgetAll(Minecraft client, int ticks) {
        // Needs a loaded level; the window starts at the current game time.
        forgetAllUntil = client.level.getGameTime() + ticks;
    }

    /** The name shown for a song: "???" when forgotten, secret songs by their own title. */
    static Component name(Minecraft client, String id) {
        // The forgotten check comes first, so secret songs show "???" as well.
        if (forgotten(id)) return Component.literal("???");
        Songs.Secret secret = Songs.secret(id);
        if (secret != null) return Component.literal(secret.title());
        return client.level.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG)
                .getOptional(ResourceLocation.parse(id))
                .map(song -> song.description())
                .orElse(Component.literal(id));
    }

    /** The sound of a song, secret songs included; null when unknown. */
    @Nullable
    static SoundEvent sound(Minecraft client, String id) {
        Songs.Secret secret = Songs.secret(id);
        // Secret songs build their sound from their own id instead of the registry.
        if (secret != null) return SoundEvent.createVariableRangeEvent(secret.sound());
        return client.level.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG)
                .getOptional(ResourceLocation.parse(id))
                .map(song -> song.soundEvent().value())
                .orElse(null);
    }

    /** Smoothstep of value between from and to. */
    private static float smooth(float from, float to, float value) {
        // Clamped: values at or below from give 0, at or above to give 1.
        float x = Mth.clamp((value - from) / (to - from), 0f, 1f);
        return x * x * (3f - 2f * x);
    }

}
