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
 * Per-player calm in [0, 1], raised by calming moments and decayed once a second.
 *
 * Players who are supporter-only or paused gain no calm.
 */
public final class Calm {
    private Calm() {}

    private static final int INTERVAL_TICKS = 20;
    /**
     * Only values above zero are stored, and a missing entry reads as 0.
     */
    private static final Map<UUID, Float> VALUES = new HashMap<>();

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Calm::tick);
        // Calm is dropped when the player leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> VALUES.remove(handler.player.getUUID()));
    }

    public static float get(UUID player) {
        return VALUES.getOrDefault(player, 0.0F);
    }

    /** Adds calm, clamped to [0, 1]. */
    public static void add(ServerPlayer player, float amount) {
        // A negative amount lowers calm. For a blocked player nothing changes, and any calm they
        // already have keeps decaying.
        if (canCalm(player)) {
            set(player, get(player.getUUID()) + amount);
        }
    }

    /** Raises calm by the given amount, but not past the ceiling. */
    public static void raiseTo(ServerPlayer player, float amount, float ceiling) {
        if (canCalm(player)) {
            set(player, StabilityModel.raiseTo(get(player.getUUID()), amount, ceiling));
        }
    }

    private static boolean canCalm(ServerPlayer player) {
        return !MindStates.of(player).isSupporterOnly() && !MindStates.isPaused(player);
    }

    private static void set(ServerPlayer player, float value) {
        float v = Math.clamp(value, 0.0F, 1.0F);
        // Storing nothing at zero keeps the map limited to players who actually have calm.
        if (v > 0.0F) {
            VALUES.put(player.getUUID(), v);
        } else {
            VALUES.remove(player.getUUID());
        }
    }

    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL_TICKS != 0) {
            return;
        }
        // Decay first, then drop any entry that reached zero, which keeps the same rule that set
        // enforces.
        VALUES.replaceAll((uuid, v) -> StabilityModel.decayCalm(v));
        VALUES.values().removeIf(v -> v <= 0.0F);
    }
}
