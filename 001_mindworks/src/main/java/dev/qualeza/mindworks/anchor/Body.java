package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.debug.DebugFeed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Bodily stressors: hunger and low health press distress up to a ceiling, taking damage adds
 * to it, and eating relieves in proportion to the food gained.
 *
 * A sprint kept up for a few seconds eases distress while it lasts.
 */
public final class Body {
    private Body() {}

    /**
     * Twenty ticks make one second, so each pass applies the per-second rates once.
     */
    private static final int INTERVAL_TICKS = 20;
    /**
     * A missing entry means there is no baseline yet, so the first reading after a join or a
     * respawn is only stored.
     */
    private static final Map<UUID, Integer> FOOD = new HashMap<>();
    private static final Map<UUID, Vec3> POS = new HashMap<>();
    /**
     * Counts consecutive running seconds. A missing entry means zero, and any sample that fails
     * the check removes the entry.
     */
    private static final Map<UUID, Integer> RUNNING = new HashMap<>();
    /**
     * Holds who was last seen in each state. The debug line is written only when toggle reports a
     * change.
     */
    private static final Set<UUID> HUNGRY = new HashSet<>();
    private static final Set<UUID> WEAK = new HashSet<>();

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Body::tick);
        // Damage that went through raises distress in proportion; starvation is left to the
        // hunger check.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damage, blocked) -> {
            // Blocked hits and zero-damage hits add no distress.
            if (entity instanceof ServerPlayer player
                    && !blocked && damage > 0.0F
                    && !source.is(DamageTypes.STARVE)) {
                float amount = Math.min(damage * Balance.HURT_PER_DAMAGE, Balance.HURT_MAX);
                Distress.add(player, amount);
                DebugFeed.event(player, "hurt (%s): distress +%.4f -> %.4f",
                        source.getMsgId(), amount, Distress.get(player));
            }
        });
        // A respawn resets the food bar, so forget the last reading rather than count it as eating.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> FOOD.remove(newPlayer.getUUID()));
        // Drop all per-player state when the player leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.player.getUUID();
            FOOD.remove(uuid);
            POS.remove(uuid);
            RUNNING.remove(uuid);
            HUNGRY.remove(uuid);
            WEAK.remove(uuid);
        });
    }

    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Skipped players keep their stored readings. The first sample after they return is
            // compared against the last one taken before the switch.
            if (player.isSpectator() || player.isCreative()) {
                continue;
            }
            hunger(player);
            health(player);
            running(player);
        }
    }

    private static void hunger(ServerPlayer player) {
        int food = player.getFoodData().getFoodLevel();
        // put returns the previous reading, which is null on the first sample.
        Integer before = FOOD.put(player.getUUID(), food);
        if (before != null && food > before
                && player.level().getDifficulty() != Difficulty.PEACEFUL) {
            // On Peaceful the food bar refills by itself, so a rise there isn't eating.
            float relief = Math.min((food - before) * Balance.EAT_RELIEF_PER_FOOD,
                    Balance.EAT_RELIEF_MAX);
            // For example, a gain of 8 food gives 0.24, which is capped to 0.2.
            Distress.relieve(player, relief);
            DebugFeed.event(player, "ate (+%d food): distress -%.4f -> %.4f",
                    food - before, relief, Distress.get(player));
        }
        boolean hungry = food < Balance.HUNGRY_FOOD;
        if (Stressors.toggle(HUNGRY, player, hungry)) {
            DebugFeed.event(player, hungry ? "hungry (food %d)" : "not hungry (food %d)", food);
        }
        // Food at 0 uses the starving rate instead of the hungry rate, never both.
        if (food <= 0) {
            Distress.raiseTo(player, Balance.STARVING_PER_SECOND, Balance.STARVING_CEILING);
        } else if (hungry) {
            Distress.raiseTo(player, Balance.HUNGRY_PER_SECOND, Balance.HUNGRY_CEILING);
        }
    }

    private static void health(ServerPlayer player) {
        boolean weak = player.getHealth() <= Balance.LOW_HEALTH;
        if (Stressors.toggle(WEAK, player, weak)) {
            DebugFeed.event(player, weak ? "low health (%.0f)" : "health back (%.0f)", player.getHealth());
        }
        if (weak) {
            Distress.raiseTo(player, Balance.LOW_HEALTH_PER_SECOND, Balance.LOW_HEALTH_CEILING);
        }
    }

    private static void running(ServerPlayer player) {
        // Sampled once a second; only horizontal distance counts, so falling doesn't read as running.
        Vec3 pos = player.position();
        Vec3 before = POS.put(player.getUUID(), pos);
        // With no earlier position, as on the first sample after joining, the player cannot count
        // as running.
        boolean moving = before != null
                && player.isSprinting()
                && pos.subtract(before).horizontalDistance() >= Balance.RUN_DISTANCE;
        // merge adds one to the streak; any failed sample drops it back to zero.
        int seconds = moving ? RUNNING.merge(player.getUUID(), 1, Integer::sum) : 0;
        if (!moving) {
            RUNNING.remove(player.getUUID());
        }
        // Logged only on the second the streak first reaches the threshold, not on every later
        // second.
        if (seconds == Balance.RUN_SECONDS) {
            DebugFeed.event(player, "running: calming");
        }
        if (seconds >= Balance.RUN_SECONDS) {
            Distress.relieve(player, Balance.RUN_RELIEF_PER_SECOND);
        }
    }
}
