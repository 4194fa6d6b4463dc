package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.debug.DebugFeed;
import dev.qualeza.mindworks.state.MindState;
import dev.qualeza.mindworks.state.MindStates;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;

/** When something hostile hurts a player or a tamed animal, or kills a player, other nearby players
 *  who can see it gain distress. When that monster later dies, the players it distressed are eased. */
public final class FriendHarm {
    /**
     * Compared squared against distanceToSqr: 24 * 24 = 576.
     */
    public static final double RANGE = 24.0; // witness distance in blocks
    /** How long, in ticks, a witnessed harm is remembered for relief when the monster dies. */
    private static final int MEMORY_TICKS = 1200;
    /** monster UUID -> (witness UUID -> tick of the last harm they witnessed). */
    private static final Map<UUID, Map<UUID, Integer>> HARMED_BY = new HashMap<>();

    private FriendHarm() {}

    public static void init() {
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damage, blocked) -> {
            // Blocked or zero damage is ignored. The responsible entity counts, so a projectile
            // counts for the monster that fired it. The amount is 5% of damage capped at 0.25: 4
            // damage gives 0.2, and 5 or more gives 0.25.
            if (!blocked && damage > 0f && source.getEntity() instanceof Enemy)
                witness(entity, source.getEntity(), Math.min(damage * 0.05f, 0.25f), "hurt");
        });
        ServerLivingEntityEvents.AFTER_DEATH.register(FriendHarm::onDeath);
    }

    private static void onDeath(LivingEntity entity, DamageSource source) {
        // A dying Enemy is never itself witnessed, since witness() only accepts players and tamed
        // animals.
        if (entity instanceof Enemy) {
            eased(entity, source.getEntity());
            return;
        }
        if (!(entity instanceof ServerPlayer)) return; // only player deaths are witnessed here
        // A player death with no Enemy behind it still distresses witnesses, but records no
        // monster to relieve later.
        Entity attacker = source.getEntity() instanceof Enemy ? source.getEntity() : null;
        witness(entity, attacker, 0.5f, "died");
    }

    private static void witness(LivingEntity victim, Entity monster, float amount, String what) {
        // Only players and tamed animals count as victims.
        if (!(victim instanceof ServerPlayer) && !(victim instanceof TamableAnimal pet && pet.isTame())) return;
        int now = victim.getServer().getTickCount();
        for (ServerPlayer player : victim.getServer().getPlayerList().getPlayers()) {
            MindState state = MindStates.of(player);
            // A witness must be another player who is not supporter-only, in the same level,
            // within RANGE and with line of sight.
            if (player == victim || state.isSupporterOnly() || player.level() != victim.level()
                || player.distanceToSqr(victim) > RANGE * RANGE || !player.hasLineOfSight(victim)) continue;
            float weight;
            // A pet only matters to its owner; in a critical state, an unrecognised player counts half.
            if (victim instanceof TamableAnimal pet) {
                if (!pet.isOwnedBy(player)) continue;
                weight = 1f;
            } else {
                // For example, a critical witness who sees an unrecognised player take 4 damage
                // gains 0.2 * 0.5 = 0.1.
                weight = state.isCritical() && !Recognitions.recognises(player.getUUID(), victim.getUUID())
                    ? 0.5f : 1f;
            }
            Distress.add(player, amount * weight);
            DebugFeed.event(player, "%s %s%s: distress +%.4f -> %.4f", victim.getName().getString(), what,
                monster != null ? " by " + monster.getName().getString() : "", amount * weight, Distress.get(player));
            // The harm is recorded even when Distress.add() ignored it for a paused player. A
            // later harm overwrites the tick.
            if (monster != null)
                HARMED_BY.computeIfAbsent(monster.getUUID(), k -> new HashMap<>()).put(player.getUUID(), now);
        }
        // Expiry runs only here, on each witnessed harm, and drops entries older than
        // MEMORY_TICKS.
        HARMED_BY.values().forEach(seen -> seen.values().removeIf(t -> now - t > MEMORY_TICKS));
        HARMED_BY.values().removeIf(Map::isEmpty);
    }

    private static void eased(LivingEntity monster, Entity killer) {
        // Removed so each monster's witnesses are eased at most once.
        Map<UUID, Integer> seen = HARMED_BY.remove(monster.getUUID());
        if (seen == null) return;
        int now = monster.getServer().getTickCount();
        for (UUID uuid : seen.keySet()) {
            ServerPlayer player = monster.getServer().getPlayerList().getPlayer(uuid);
            // Offline witnesses get nothing, and so do those in another level or beyond RANGE of
            // the dying monster.
            if (player == null || player.level() != monster.level()
                || player.distanceToSqr(monster) > RANGE * RANGE || now - seen.get(uuid) > MEMORY_TICKS) continue;
            // Your own kill eases more than someone else's.
            float eased = killer == player ? 0.3f : 0.15f;
            // relieve() is not gated, so paused and supporter-only players are eased too.
            Distress.relieve(player, eased);
            DebugFeed.event(player, "%s died%s: distress -%.4f -> %.4f", monster.getName().getString(),
                killer == player ? " (own kill)" : "", eased, Distress.get(player));
        }
    }
}
