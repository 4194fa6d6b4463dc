package dev.qualeza.mindworks.anchor;

import com.mojang.serialization.Codec;

import dev.qualeza.mindworks.MindworksAdvancements;
import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.debug.DebugFeed;
import dev.qualeza.mindworks.net.SongsPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.JukeboxSong;

import org.jetbrains.annotations.Nullable;

/**
 * Songs a player remembers. Renaming a music disc in an anvil to its song's name (or to a
 * registered secret's title) consumes the disc on the next tick and stores the song, with the
 * game time, in a persistent attachment that is synced to the client.
 */
public final class Songs {
    public record Secret(ResourceLocation id, String title, ResourceLocation sound) {
    }

    /**
     * The attachment starts as an immutable empty map, so remember changes a copy. copyOnDeath
     * keeps the songs across respawns.
     */
    public static final AttachmentType<Map<String, Long>> REMEMBERED = AttachmentRegistry
            .<Map<String, Long>>builder()
            .persistent(Codec.unboundedMap(Codec.STRING, Codec.LONG))
            .copyOnDeath()
            .initializer(Map::of)
            .buildAndRegister(MindworksCore.id("songs"));

    private static final List<Secret> SECRETS = new ArrayList<>();

    /** Anvil renames waiting for the next tick: the song named and the renamed disc. */
    private static final Map<UUID, Named> NAMED = new HashMap<>();

    private record Named(String song, ItemStack disc) {
    }

    private Songs() {
    }

    /** Song ids counted as scary. */
    private static final Set<String> SCARY = Set.of(
            "minecraft:11",
            "minecraft:13",
            "minecraft:5");

    /** Whether the song with this id is one of the scary ones. */
    public static boolean isScary(String id) {
        return SCARY.contains(id);
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Songs::tick);
        // Joining sends the stored songs with no song marked as just remembered.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sync(handler.getPlayer(), ""));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> NAMED.remove(handler.player.getUUID()));
    }

    /** Register a secret song: its id, the name that opens it, and the track that plays. */
    public static void registerSecret(ResourceLocation id, String title, ResourceLocation sound) {
        SECRETS.add(new Secret(id, title, sound));
    }

    /** The secret registered for a song-id string, or null. */
    @Nullable
    public static Secret secret(String id) {
        // When an id is registered more than once, the first registration wins.
        return SECRETS.stream().filter(s -> s.id().toString().equals(id)).findFirst().orElse(null);
    }

    /**
     * Anvil output: if the renamed disc names a known song (a secret's title or its own track), it
     * is queued so the next tick can take the disc and remember the song.
     */
    public static void onAnvil(ServerPlayer player, ItemStack output) {
        String song = song(player, output);
        if (song != null) {
            // Only the latest qualifying output per player is kept until the next tick. The copy
            // is what take later compares against, component for component, including the custom
            // name.
            NAMED.put(player.getUUID(), new Named(song, output.copy()));
        }
    }

    /** The song a renamed disc names: a secret's id, or its own track's id; null when none. */
    @Nullable
    private static String song(ServerPlayer player, ItemStack stack) {
        JukeboxPlayable playable = stack.get(DataComponents.JUKEBOX_PLAYABLE);
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        // Only jukebox-playable items with a custom name qualify.
        if (playable == null || custom == null) {
            return null;
        }
        String name = normalize(custom.getString());
        // Secrets are checked first, so a secret's title wins even when it also matches the disc's
        // own track.
        for (Secret secret : SECRETS) {
            // Any disc renamed to a secret's title names that secret.
            if (normalize(secret.title()).equals(name)) {
                return secret.id().toString();
            }
        }
        Holder<JukeboxSong> entry = playable.song().unwrap(player.registryAccess()).orElse(null);
        if (entry == null || entry.unwrapKey().isEmpty()) {
            return null;
        }
        ResourceLocation key = entry.unwrapKey().get().location();
        // Otherwise the name must match the disc's own track: its id path, full description or title.
        String full = entry.value().description().getString();
        int dash = full.indexOf(" - ");
        // This is the part after the first " - ", e.g. "Artist - Track" gives "Track". Without a
        // dash, the whole description is used.
        String title = dash >= 0 ? full.substring(dash + 3) : full;
        return (name.equals(normalize(key.getPath())) || name.equals(normalize(full))
                || name.equals(normalize(title))) ? key.toString() : null;
    }

    /** Case- and punctuation-folded, so "what is this?" matches "What Is This?". */
    private static String normalize(String name) {
        StringBuilder out = new StringBuilder();
        // Root-locale lowercasing keeps the fold independent of the server's language. Dropping
        // everything that is not a letter or digit also removes spaces, so "my song" matches
        // "MySong".
        name.toLowerCase(java.util.Locale.ROOT).codePoints().filter(Character::isLetterOrDigit)
                .forEach(out::appendCodePoint);
        return out.toString();
    }

    private static void tick(MinecraftServer server) {
        if (NAMED.isEmpty()) {
            return;
        }
        // Take one matching disc (cursor first, then inventory) and remember its song.
        for (var named : NAMED.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(named.getKey());
            if (player != null && take(player, named.getValue().disc())) {
                remember(player, named.getValue().song());
            }
        }
        // The queue is cleared even when no disc was found or the player went offline, so each
        // rename is tried only once.
        NAMED.clear();
    }

    private static boolean take(ServerPlayer player, ItemStack disc) {
        ItemStack cursor = player.containerMenu.getCarried();
        // Anvil results are picked up onto the cursor, so the cursor is searched first. Components
        // are compared, so an unrenamed copy of the same disc never matches. Only one item is
        // consumed.
        if (ItemStack.isSameItemSameComponents(cursor, disc)) {
            cursor.shrink(1);
            return true;
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (ItemStack.isSameItemSameComponents(inventory.getItem(i), disc)) {
                inventory.getItem(i).shrink(1);
                return true;
            }
        }
        return false;
    }

    private static void remember(ServerPlayer player, String song) {
        Map<String, Long> songs = new HashMap<>(player.getAttachedOrCreate(REMEMBERED));
        // put returns the previous time, which tells a repeat apart. The stored time is then
        // overwritten with the current game time.
        boolean again = songs.put(song, player.level().getGameTime()) != null;
        player.setAttached(REMEMBERED, songs);
        player.displayClientMessage(Component.translatable(again
                ? "mindworks.songs.remembered_again" : "mindworks.songs.remembered", name(player, song)), true);
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 0.8f);
        DebugFeed.event(player, again ? "remembered %s again" : "remembered %s", song);
        Secret secret = secret(song);
        if (secret != null) {
            MindworksAdvancements.grant(player, MindworksAdvancements.SECRET_SONG);
        } else {
            MindworksAdvancements.grant(player, MindworksAdvancements.SONG);
            // Every registered jukebox song remembered.
            Registry<JukeboxSong> all = player.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG);
            // Only registry keys are checked, so remembered secrets never count toward this. The
            // check runs only when a non-secret song is remembered.
            if (all.registryKeySet().stream().allMatch(k -> songs.containsKey(k.location().toString()))) {
                MindworksAdvancements.grant(player, MindworksAdvancements.EVERY_SONG);
            }
        }
        sync(player, song);
    }

    private static Component name(ServerPlayer player, String song) {
        Secret secret = secret(song);
        if (secret != null) {
            return Component.literal(secret.title());
        }
        // Falls back to the raw id when the song is neither a secret nor in the registry.
        return player.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG)
                .getOptional(ResourceLocation.parse(song)).map(JukeboxSong::description)
                .orElse(Component.literal(song));
    }

    /**
     * Send the remembered songs to the client, with the song just remembered (empty for none).
     * Skipped when the client cannot receive the payload.
     */
    private static void sync(ServerPlayer player, String started) {
        if (ServerPlayNetworking.canSend(player, SongsPayload.ID)) {
            ServerPlayNetworking.send(player, new SongsPayload(player.getAttachedOrCreate(REMEMBERED), started));
        }
    }
}
