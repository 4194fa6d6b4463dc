package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.MindworksAdvancements;
import dev.qualeza.mindworks.api.Illness;
import dev.qualeza.mindworks.api.Illnesses;
import dev.qualeza.mindworks.debug.DebugFeed;
import dev.qualeza.mindworks.net.DebugStatePayload;
import dev.qualeza.mindworks.net.MoodPayload;
import dev.qualeza.mindworks.state.MindState;
import dev.qualeza.mindworks.state.MindStates;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server drive loop. Once per second, for every player who is not
 * supporter-only, each consented illness takes its computed delta from
 * {@link StabilityModel}, given the players within {@link #RADIUS} (only
 * recognised ones while critical), nearby pets, calm and distress. Paused
 * players are synced but left unchanged. Mood is sent every second.
 */
public final class AnchorSystem {
    /**
     * Compared squared against distanceToSqr. Players in another level never count, whatever their
     * distance.
     */
    public static final double RADIUS = 16.0;

    private static final int INTERVAL_TICKS = 20;

    private AnchorSystem() {
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(AnchorSystem::tick);
    }

    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL_TICKS != 0) {
            return;
        }
        var players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            MindState state = MindStates.of(player);
            boolean debug = DebugFeed.isSubscribed(player);
            // Supporter-only players get an empty debug state, no mood packet and no severity
            // change.
            if (state.isSupporterOnly()) {
                if (debug) {
                    DebugFeed.state(player, false, 0, 0, 0, 0, List.of());
                }
                continue;
            }
            // Paused players still go through sync, debug entries and the mood packet; only the
            // change is skipped, so their reported delta is 0.
            boolean paused = MindStates.isPaused(player);
            // While critical, only players that this player recognises are counted.
            int people = countAnchors(player, players, state.isCritical());
            if (people > 0) {
                MindworksAdvancements.grant(player, MindworksAdvancements.COMPANY);
            }
            float pets = PetCare.anchors(player);
            float distress = Distress.get(player);
            float calm = Calm.get(player.getUUID());
            List<DebugStatePayload.Entry> entries = new ArrayList<>();
            for (Illness illness : Illnesses.all()) {
                if (!state.consents(illness.id())) {
                    continue;
                }
                ResourceLocation id = illness.id();
                // Read before the change so the last Entry field is this second's delta.
                float current = state.severity(id);
                if (!paused) {
                    change(state, illness, StabilityModel.delta(current, illness.drift(),
                            illness.anchorRelief(), StabilityModel.support(people, pets, calm, current),
                            distress));
                }
                MindStates.sync(player, id);
                entries.add(new DebugStatePayload.Entry(id, state.severity(id), state.peak(id),
                        StabilityModel.floor(state.peak(id), illness.retention()),
                        state.severity(id) - current));
            }
            ServerPlayNetworking.send(player, new MoodPayload(distress, calm));
            if (debug) {
                DebugFeed.state(player, paused, distress, calm, people, pets, entries);
            }
        }
    }

    /**
     * Applies relief for {@code anchorSeconds} of anchoring: each consented
     * illness drops by a fraction of its current severity, bounded by the
     * recovery floor. Returns the largest single decrease.
     */
    public static float relieve(ServerPlayer player, float anchorSeconds) {
        MindState state = MindStates.of(player);
        float largest = 0.0f;
        if (MindStates.isPaused(player)) {
            return largest;
        }
        for (Illness illness : Illnesses.all()) {
            if (state.consents(illness.id())) {
                float before = state.severity(illness.id());
                // Relief scales with current severity: e.g. anchorRelief 0.001 over 60 s at
                // severity 0.5 gives -0.03 before the floor is applied.
                change(state, illness, -illness.anchorRelief() * anchorSeconds * before);
                MindStates.sync(player, illness.id());
                // Reported as a positive decrease; 0 when paused or when no illness is consented.
                largest = Math.max(largest, before - state.severity(illness.id()));
            }
        }
        return largest;
    }

    /**
     * A worsening event: raises each consented illness by
     * {@code driftSeconds} of its drift. Returns the largest single increase.
     */
    public static float worsen(ServerPlayer player, float driftSeconds) {
        MindState state = MindStates.of(player);
        float largest = 0.0f;
        if (MindStates.isPaused(player)) {
            return largest;
        }
        for (Illness illness : Illnesses.all()) {
            if (state.consents(illness.id())) {
                float before = state.severity(illness.id());
                // Unlike relieve, the increase does not depend on current severity: drift times
                // driftSeconds.
                change(state, illness, illness.drift() * driftSeconds);
                MindStates.sync(player, illness.id());
                largest = Math.max(largest, state.severity(illness.id()) - before);
            }
        }
        return largest;
    }

    /**
     * Applies a delta through {@link StabilityModel#apply} with the recovery
     * floor derived from the illness's peak.
     */
    private static void change(MindState state, Illness illness, float delta) {
        ResourceLocation id = illness.id();
        // All severity writes here pass through StabilityModel.apply with the floor taken from the
        // illness's peak and retention.
        state.setSeverity(id, StabilityModel.apply(state.severity(id),
                StabilityModel.floor(state.peak(id), illness.retention()), delta));
    }

    private static int countAnchors(ServerPlayer player, List<ServerPlayer> players,
                                    boolean critical) {
        int count = 0;
        for (ServerPlayer other : players) {
            // The identity check means a player never counts as their own anchor.
            if (other != player && other.level() == player.level()
                    && other.distanceToSqr(player) <= RADIUS * RADIUS
                    && (!critical || Recognitions.recognises(player.getUUID(), other.getUUID()))) {
                count++;
            }
        }
        return count;
    }
}
