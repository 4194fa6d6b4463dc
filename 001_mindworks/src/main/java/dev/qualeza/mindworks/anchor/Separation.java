package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.debug.DebugFeed;
import dev.qualeza.mindworks.state.MindState;
import dev.qualeza.mindworks.state.MindStates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A companion who has been close for a while and then goes out of range raises the player's
 * distress; one who comes back relieves some of it. Checked once a second, and skipped for
 * supporter-only or paused players.
 */
public final class Separation {
    private static final int INTERVAL_TICKS = 20; // checked once a second
    private static final double FAR_SQUARED = 256.0D; // 16 blocks
    private static final int LONG_COMPANIONSHIP = 30; // seconds of closeness before its loss counts

    /** Distress added when a long-present companion goes out of range. */
    private static final float DROP = 0.15F;

    /** Distress relieved when a companion comes back. */
    private static final float RETURN = 0.10F;

    /** Seconds a departed companion keeps raising distress before being forgotten. */
    private static final int GRIEF_WINDOW = 60;

    /** Distress added each second while any companion is away. */
    private static final float GRIEF = 0.015F;

    /** Being away only raises distress while it is below this. */
    private static final float GRIEF_CEILING = 0.30F;

    /** Seconds spent in near range, per companion. */
    private static final Map<UUID, Map<UUID, Integer>> NEAR = new HashMap<>();

    /** Companions currently away, and for how many seconds. */
    private static final Map<UUID, Map<UUID, Integer>> AWAY = new HashMap<>();

    private Separation() {
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Separation::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Only the leaver's own maps are cleared. In other players' maps that UUID is simply
            // absent at the next check, so it counts as a departure there.
            NEAR.remove(handler.player.getUUID());
            AWAY.remove(handler.player.getUUID());
        });
    }

    /**
     * This runs after every server tick but acts only on every 20th, so every count in this class
     * is in checks (seconds), not ticks.
     */
    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL_TICKS != 0) {
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            MindState state = MindStates.of(player);
            if (state.isSupporterOnly() || MindStates.isPaused(player)) {
                // Paused or supporter-only players lose their history. When they resume, every
                // companion starts again from zero and no grief carries over.
                NEAR.remove(player.getUUID());
                AWAY.remove(player.getUUID());
                continue;
            }
            Set<UUID> nearNow = new HashSet<>();
            for (ServerPlayer other : players) {
                // Only players in the same level and within range count. Comparing squared
                // distances avoids a square root.
                if (other == player || other.level() != player.level()
                        || other.distanceToSqr(player) > FAR_SQUARED) {
                    continue;
                }
                // While the mind is critical, only someone it recognises counts as a companion.
                if (state.isCritical() && !Recognitions.recognises(player.getUUID(), other.getUUID())) {
                    // An unrecognised player drops out of the near set. So when the mind turns
                    // critical, one who had been close for 30 checks or more counts as having gone
                    // away.
                    continue;
                }
                nearNow.add(other.getUUID());
            }
            Map<UUID, Integer> near = NEAR.computeIfAbsent(player.getUUID(), uuid -> new HashMap<>());
            Map<UUID, Integer> away = AWAY.computeIfAbsent(player.getUUID(), uuid -> new HashMap<>());
            // Losing sight of a companion the player had a while.
            Iterator<Map.Entry<UUID, Integer>> iterator = near.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Integer> entry = iterator.next();
                if (nearNow.contains(entry.getKey())) {
                    continue;
                }
                // Only a departure after at least 30 checks of closeness starts grief. A shorter
                // stay is simply forgotten.
                if (entry.getValue() >= LONG_COMPANIONSHIP) {
                    away.put(entry.getKey(), 0);
                    Distress.add(player, DROP);
                    DebugFeed.event(player, "a friend went away: distress +%.4f -> %.4f", DROP, Distress.get(player));
                }
                // A departed companion's closeness always resets. After returning, it must stay 30
                // more checks before leaving counts again.
                iterator.remove();
            }
            // Companions in range: closeness counted up, a returning one relieves distress.
            for (UUID uuid : nearNow) {
                near.merge(uuid, 1, Integer::sum);
                // Only a companion still inside the grief window relieves distress on return.
                if (away.remove(uuid) != null) {
                    Distress.relieve(player, RETURN);
                    DebugFeed.event(player, "a friend came back: distress -%.4f -> %.4f", RETURN, Distress.get(player));
                }
            }
            // Seconds since each departure; after the window the companion is forgotten.
            away.replaceAll((uuid, seconds) -> seconds + 1);
            // A departure is stored as 0 and aged to 1 in the same check, so it is dropped on
            // reaching 61. Grief therefore lasts 60 checks.
            away.values().removeIf(seconds -> seconds > GRIEF_WINDOW);
            if (!away.isEmpty()) {
                Distress.raiseTo(player, GRIEF, GRIEF_CEILING);
            }
        }
    }
}
