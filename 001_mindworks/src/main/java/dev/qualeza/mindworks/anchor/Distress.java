package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.state.MindStates;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player distress in [0, 1], held in memory only. It is raised by witnessing harm (see FriendHarm),
 * relieved when the monster responsible dies, and decays every second depending on the player's Calm.
 */
public final class Distress {
    /**
     * Decay runs once a second at the normal tick rate.
     */
    private static final int INTERVAL_TICKS = 20;
    /**
     * Only values above zero are stored. A player with no entry reads as 0.
     */
    private static final Map<UUID, Float> VALUES = new HashMap<>();

    private Distress() {}

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Distress::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> VALUES.remove(handler.player.getUUID()));
    }

    public static float get(ServerPlayer player) {
        return VALUES.getOrDefault(player.getUUID(), 0f);
    }

    /** Adds distress; ignored for supporter-only and paused players. */
    public static void add(ServerPlayer player, float amount) {
        // The sum is clamped by set(); for example, 0.9 + 0.25 stores 1.
        if (MindStates.of(player).isSupporterOnly() || MindStates.isPaused(player)) return;
        set(player, get(player) + amount);
    }

    public static void raiseTo(ServerPlayer player, float amount, float ceiling) {
        if (MindStates.of(player).isSupporterOnly() || MindStates.isPaused(player)) return;
        set(player, StabilityModel.raiseTo(get(player), amount, ceiling));
    }

    /**
     * Reaching zero or below removes the entry.
     */
    public static void relieve(ServerPlayer player, float amount) {
        set(player, get(player) - amount); // applies to supporter-only and paused players too
    }

    public static void set(ServerPlayer player, float value) {
        // Values are clamped to [0, 1] before storing.
        float v = Math.clamp(value, 0f, 1f);
        if (v > 0f) VALUES.put(player.getUUID(), v);
        else VALUES.remove(player.getUUID()); // only distressed players are stored
    }

    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL_TICKS != 0) return;
        // Decay each entry using the player's Calm
        VALUES.replaceAll((uuid, v) -> StabilityModel.decayDistress(v, Calm.get(uuid)));
        VALUES.values().removeIf(v -> v <= 0f); // drop entries that reached zero
    }
}
