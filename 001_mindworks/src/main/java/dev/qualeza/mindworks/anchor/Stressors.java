package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.MindworksAdvancements;
import dev.qualeza.mindworks.debug.DebugFeed;
import dev.qualeza.mindworks.net.StressPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * The server-side "stressor" system. Once a second it samples a few environmental conditions and
 * nudges {@link Distress} toward a cap while they hold:
 *
 * <ul>
 *   <li><b>too dark</b> - standing where the light is very low with no way to see
 *       (no night vision and no held or off-hand light);</li>
 *   <li><b>at a pit edge</b> - on the ground beside a steep drop;</li>
 *   <li><b>deep and alone</b> - below Y=0 in the Overworld with no other player nearby;</li>
 *   <li><b>in the Nether</b>;</li>
 *   <li><b>sundowning</b> - out in the early night without a lit shelter.</li>
 * </ul>
 *
 * <p>It also receives client-reported events ({@link StressPayload}) and applies their throttled
 * calm or distress effect.
 */
public final class Stressors {
    /** Light level at or below which (with no means to see) a player counts as in the dark. */
    private static final int DARK_LIGHT = 2;
    /** How many open blocks must drop past an edge beside the player before it reads as a danger. */
    private static final int DANGER_DROP = 5;
    /** Minimum ticks between "shadow close" debug events. */
    private static final int SHADOW_NEAR_EVENT_GAP = 60;
    /** How many server ticks between each stressor pass. */
    private static final int INTERVAL_TICKS = 20;
    /** Items whose glow counts as a carried/held light that lets the player see in the dark. */
    private static final Set<Item> LIGHTS = Set.of(
            Items.TORCH, Items.SOUL_TORCH, Items.REDSTONE_TORCH, Items.LANTERN, Items.SOUL_LANTERN);

    /** Players currently too dark to see (so exposure is reported on transitions, not every tick). */
    private static final Set<UUID> IN_DARK = new HashSet<>();
    /** Players currently standing beside a steep drop. */
    private static final Set<UUID> AT_PIT = new HashSet<>();
    /** Players currently below Y=0 in the Overworld with no one else within 16 blocks. */
    private static final Set<UUID> DEEP_ALONE = new HashSet<>();
    /** Players currently in the Nether. */
    private static final Set<UUID> IN_NETHER = new HashSet<>();
    /** Players currently sundowning. */
    private static final Set<UUID> SUNDOWN = new HashSet<>();
    /** game tick of each player's last edge-push or shadow hit, to throttle it. */
    private static final Map<UUID, Integer> LAST_PUSH = new HashMap<>();
    /** game tick of each player's last calm memory, to throttle the reward. */
    private static final Map<UUID, Integer> LAST_ECHO_CALM = new HashMap<>();
    /** game tick of each player's last petting of an echo's pet, to throttle the reward. */
    private static final Map<UUID, Integer> LAST_ECHO_PET = new HashMap<>();
    /** game tick of each player's last caught-breath reward, to throttle it. */
    private static final Map<UUID, Integer> LAST_CAUGHT_BREATH = new HashMap<>();
    /** game tick of each player's last look at a photo, to throttle the reward. */
    private static final Map<UUID, Integer> LAST_PHOTO_LOOK = new HashMap<>();
    /** game tick of each player's last song effect, to throttle it. */
    private static final Map<UUID, Integer> LAST_SONG = new HashMap<>();
    /** game tick of each player's last clarity, to throttle it. */
    private static final Map<UUID, Integer> LAST_CLARITY = new HashMap<>();
    /** game tick of each player's last thunder scare, to throttle it. */
    private static final Map<UUID, Integer> LAST_THUNDER = new HashMap<>();
    /** game tick of each player's last departed window figure, to throttle the reward. */
    private static final Map<UUID, Integer> LAST_WATCHER_GONE = new HashMap<>();
    /** game tick of each player's last rattling-chest start, to throttle it. */
    private static final Map<UUID, Integer> LAST_RATTLE = new HashMap<>();
    /** game tick of each player's last shadow-seen stressor, to throttle it. */
    private static final Map<UUID, Integer> LAST_SEEN = new HashMap<>();
    /** game tick of each player's last shadow-near pulse, to throttle it. */
    private static final Map<UUID, Integer> LAST_NEAR = new HashMap<>();

    private Stressors() {
    }

    /**
     * Call this once. Registering again would run each pass, and each client report, more than
     * once.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Stressors::tick);
        ServerPlayNetworking.registerGlobalReceiver(StressPayload.ID,
                (payload, context) -> report(context.player(), payload.kind()));
        // Every per-player set and map must be cleared here, or a rejoining player keeps stale
        // throttles and stale transition state. Any new map added above needs a line here too.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.player.getUUID();
            IN_DARK.remove(id);
            AT_PIT.remove(id);
            DEEP_ALONE.remove(id);
            IN_NETHER.remove(id);
            SUNDOWN.remove(id);
            LAST_PUSH.remove(id);
            LAST_ECHO_CALM.remove(id);
            LAST_ECHO_PET.remove(id);
            LAST_CAUGHT_BREATH.remove(id);
            LAST_PHOTO_LOOK.remove(id);
            LAST_SONG.remove(id);
            LAST_CLARITY.remove(id);
            LAST_THUNDER.remove(id);
            LAST_WATCHER_GONE.remove(id);
            LAST_RATTLE.remove(id);
            LAST_SEEN.remove(id);
            LAST_NEAR.remove(id);
        });
    }

    private static void tick(MinecraftServer server) {
        // With 20 ticks per second this runs once a second. The distress amounts below are per
        // pass. At 0.020 per pass, 20 passes span about 20 seconds.
        if (server.getTickCount() % INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            int light = player.level().getMaxLocalRawBrightness(BlockPos.containing(player.getEyePosition()));
            boolean dark = isTooDark(player, light);
            // The debug event fires only when the state flips. The distress raise below still
            // applies on every pass while the condition holds.
            if (toggle(IN_DARK, player, dark)) {
                DebugFeed.event(player, dark ? "too dark (light %d)" : "out of the dark (light %d)", light);
            }
            if (dark) {
                // Being in the dark raises distress, up to 0.4.
                Distress.raiseTo(player, 0.020f, 0.4f);
            }
            int pit = pitDepth(player);
            if (toggle(AT_PIT, player, pit >= DANGER_DROP)) {
                DebugFeed.event(player, pit >= DANGER_DROP ? "at a pit edge (%d deep)" : "away from the pit", pit);
            }
            if (pit >= DANGER_DROP) {
                Distress.raiseTo(player, 0.025f, 0.4f);
            }
            // Distance is compared squared against 16 * 16 to avoid a square root, with 16 blocks
            // inclusive. Spectators neither count as alone nor as company.
            boolean aloneBelow0 = player.level().dimension() == Level.OVERWORLD
                    && player.getY() < 0
                    && !player.isSpectator()
                    && player.serverLevel().getPlayers(p ->
                            p != player
                                    && !p.isSpectator()
                                    && p.distanceToSqr(player) <= 16.0 * 16.0
                    ).isEmpty();
            if (toggle(DEEP_ALONE, player, aloneBelow0)) {
                DebugFeed.event(player, aloneBelow0 ? "deep underground, alone" : "no longer deep and alone");
            }
            if (aloneBelow0) {
                // Deep and alone raises distress slowly, up to 0.3.
                Distress.raiseTo(player, 0.010f, 0.3f);
            }
            boolean inNether = player.level().dimension() == Level.NETHER && !player.isSpectator();
            if (toggle(IN_NETHER, player, inNether)) {
                DebugFeed.event(player, inNether ? "in the Nether" : "left the Nether");
            }
            if (inNether) {
                // The Nether presses on distress, up to 0.35.
                Distress.raiseTo(player, 0.020f, 0.35f);
            }
            boolean sundown = isSundown(player);
            if (toggle(SUNDOWN, player, sundown)) {
                DebugFeed.event(player, sundown ? "sundowning" : "sundowning eased");
            }
            if (sundown) {
                Distress.raiseTo(player, 0.015f, 0.3f);
            }
        }
    }

    /**
     * Sundowning: the early part of the night (day time 12000-18000) in a sky-lit dimension without
     * a ceiling, unless the player is under a roof in bright block light.
     */
    private static boolean isSundown(ServerPlayer player) {
        Level level = player.level();
        // Day time keeps counting across days, so the modulo brings it back to the time of day
        // within one 24000-tick cycle.
        long time = level.getDayTime() % 24000L;
        // The window is 12000 inclusive to 18000 exclusive. Dimensions with a ceiling or without
        // skylight are excluded before the sky check.
        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling() || player.isSpectator()
                || time < 12000L || time >= 18000L) {
            return false;
        }
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        // Shelter needs both no view of the sky and block light of at least 12. A dark roof or a
        // lit open field does not protect.
        boolean sheltered = !level.canSeeSky(eyes) && level.getBrightness(LightLayer.BLOCK, eyes) >= 12;
        return !sheltered;
    }

    /**
     * Shared toggle book-keeping: update the set for one player and report whether the membership
     * actually changed, so each stressor only acts on transitions.
     */
    static boolean toggle(Set<UUID> set, ServerPlayer player, boolean in) {
        // Set.add returns true only when the id was absent, and remove only when it was present.
        // The result is true exactly on a change of state, so repeating the same value returns
        // false.
        return in ? set.add(player.getUUID()) : set.remove(player.getUUID());
    }

    /**
     * How many open blocks drop below the deepest open edge directly beside the player (capped at
     * {@link #DANGER_DROP}), or 0 if they are off the ground, spectating, flying or in water.
     */
    private static int pitDepth(ServerPlayer player) {
        // Any early 0 here also counts as leaving the pit, so jumping or flying at an edge reports
        // "away from the pit".
        if (!player.onGround() || player.isSpectator() || player.getAbilities().flying || player.isInWater()) {
            return 0;
        }
        Level level = player.level();
        BlockPos feet = player.blockPosition();
        int deepest = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos beside = feet.offset(dx, 0, dz);
                // A solid block at feet or head level in this direction is a wall, not a drop.
                if (!isOpen(level, beside) || !isOpen(level, beside.above())) {
                    continue;
                }
                int depth = 0;
                // The scan starts one block below the neighbour, level with the block the player
                // stands on, so a step down of one block already counts as depth 1.
                BlockPos below = beside.below();
                // The scan is bounded by DANGER_DROP, so depth stays within 0 to 5 even over the
                // void. Example: three open blocks, then solid, gives 3. An open column gives 5.
                while (depth < DANGER_DROP && isOpen(level, below)) {
                    depth++;
                    below = below.below();
                }
                deepest = Math.max(deepest, depth);
            }
        }
        return deepest;
    }

    private static boolean isOpen(Level level, BlockPos pos) {
        // Air, water, vines, torches and other no-collision fluff let you fall through; a solid or
        // collidable block does not.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Too dark: the light is very low, with no night vision and no held/offhand light. */
    private static boolean isTooDark(ServerPlayer player, int light) {
        Level level = player.level();
        // Without skylight the player is never too dark, however low the light.
        if (!level.dimensionType().hasSkyLight()) {
            return false; // dimensions without skylight never count as too dark
        }
        // Light of 0, 1 or 2 counts as dark. Night vision or spectating cancels it at any light
        // level.
        if (light > DARK_LIGHT || player.isSpectator() || player.hasEffect(MobEffects.NIGHT_VISION)) {
            return false;
        }
        // Only the main hand and the off hand are checked. A torch elsewhere in the inventory does
        // not help.
        return !LIGHTS.contains(player.getMainHandItem().getItem())
                && !LIGHTS.contains(player.getOffhandItem().getItem());
    }

    /** Apply the throttled effect of a client-reported event. */
    private static void report(ServerPlayer player, int kind) {
        // Every throttle window below is in server ticks: 1200 is 60 seconds and 200 is 10 seconds
        // at 20 ticks per second. A player with no stamp yet always passes.
        int tick = player.getServer().getTickCount();
        // Kind values not matched by any branch below are ignored without effect.
        if (kind == StressPayload.WATCHER_GONE) { // the figure at the window left
            Integer last = LAST_WATCHER_GONE.get(player.getUUID());
            if (last == null || tick - last >= 1200) {
                LAST_WATCHER_GONE.put(player.getUUID(), tick);
                Calm.add(player, 0.10f);
                DebugFeed.event(player, "the figure at the window left: calm %.4f", Calm.get(player.getUUID()));
            }
        } else if (kind == StressPayload.CLARITY) { // clarity
            Integer last = LAST_CLARITY.get(player.getUUID());
            if (last == null || tick - last >= 400) {
                LAST_CLARITY.put(player.getUUID(), tick);
                Distress.relieve(player, 0.15f);
                MindworksAdvancements.grant(player, MindworksAdvancements.CLARITY);
                DebugFeed.event(player, "clarity: distress -%.4f -> %.4f", 0.15f, Distress.get(player));
            }
        } else if (kind == StressPayload.THUNDER) { // thunder
            Integer last = LAST_THUNDER.get(player.getUUID());
            if (last == null || tick - last >= 200) {
                LAST_THUNDER.put(player.getUUID(), tick);
                Distress.add(player, 0.12f);
                DebugFeed.event(player, "thunder: distress +%.4f -> %.4f", 0.12f, Distress.get(player));
            }
        } else if (kind == StressPayload.PHOTO_LOOK || kind == StressPayload.PET_PHOTO_LOOK) { // looked at a photo (kind 12 calms more)
            Integer last = LAST_PHOTO_LOOK.get(player.getUUID());
            if (last == null || tick - last >= 600) {
                LAST_PHOTO_LOOK.put(player.getUUID(), tick);
                Calm.add(player, kind == StressPayload.PET_PHOTO_LOOK ? 0.18f : 0.12f);
                DebugFeed.event(player, "looked at a photo: calm %.4f", Calm.get(player.getUUID()));
            }
        } else if (kind == StressPayload.SONG) { // a remembered song, only if the player remembers any
            Integer last = LAST_SONG.get(player.getUUID());
            // The attachment is fetched, and created if absent, before the throttle check, so
            // every kind 13 report touches it.
            Map<?, ?> mine = player.getAttachedOrCreate(Songs.REMEMBERED);
            // The throttle stamp is written only when the player remembers a song. A report with
            // no remembered songs leaves the window open.
            if (!mine.isEmpty() && (last == null || tick - last >= 280)) {
                LAST_SONG.put(player.getUUID(), tick);
                Calm.raiseTo(player, 0.15f, 0.40f);
                DebugFeed.event(player, "a remembered song: calm %.4f", Calm.get(player.getUUID()));
            }
        } else if (kind == StressPayload.SCARY_SONG) { // a frightening song
            // Kinds 13 and 14 share LAST_SONG, so either kind of song blocks the other for 280
            // ticks.
            Integer last = LAST_SONG.get(player.getUUID());
            if (last == null || tick - last >= 280) {
                LAST_SONG.put(player.getUUID(), tick);
                Distress.add(player, 0.05f);
                DebugFeed.event(player, "a frightening song: distress +%.4f -> %.4f",
                        0.05f, Distress.get(player));
            }
        } else if (kind == StressPayload.CAUGHT_BREATH) { // caught your breath
            Integer last = LAST_CAUGHT_BREATH.get(player.getUUID());
            if (last == null || tick - last >= 600) {
                LAST_CAUGHT_BREATH.put(player.getUUID(), tick);
                Calm.add(player, 0.08f);
                DebugFeed.event(player, "caught their breath: calm %.4f", Calm.get(player.getUUID()));
            }
        } else if (kind == StressPayload.ECHO_PET) { // pet an echo's pet
            Integer last = LAST_ECHO_PET.get(player.getUUID());
            if (last == null || tick - last >= 400) {
                LAST_ECHO_PET.put(player.getUUID(), tick);
                Calm.add(player, 0.2f);
                DebugFeed.event(player, "petted an echo's pet: calm %.4f", Calm.get(player.getUUID()));
            }
        } else if (kind == StressPayload.ECHO_CALM) { // remembered a calm moment
            Integer last = LAST_ECHO_CALM.get(player.getUUID());
            if (last == null || tick - last >= 1200) {
                LAST_ECHO_CALM.put(player.getUUID(), tick);
                Calm.add(player, 0.15f);
                DebugFeed.event(player, "remembered a calm moment: calm %.4f", Calm.get(player.getUUID()));
            }
        } else if (kind == StressPayload.SHADOW_PUSH || kind == StressPayload.SHADOW_HIT) { // pushed off an edge, or hit by a shadow
            Integer last = LAST_PUSH.get(player.getUUID());
            if (last == null || tick - last >= 200) {
                LAST_PUSH.put(player.getUUID(), tick);
                Distress.add(player, 0.3f);
                DebugFeed.event(player, "%s: distress +%.4f -> %.4f",
                        kind == StressPayload.SHADOW_HIT ? "a shadow hit you" : "pushed off the edge", 0.3f, Distress.get(player));
            }
        } else if (kind == StressPayload.CHEST_RATTLE) { // a chest rattled: a small scare
            Integer last = LAST_RATTLE.get(player.getUUID());
            if (last == null || tick - last >= 600) {
                LAST_RATTLE.put(player.getUUID(), tick);
                Distress.add(player, 0.08f);
                DebugFeed.event(player, "a chest rattles: distress +%.4f -> %.4f", 0.08f, Distress.get(player));
            }
        } else if (kind == StressPayload.SHADOW_SEEN) { // a shadow was seen
            Integer last = LAST_SEEN.get(player.getUUID());
            if (last == null || tick - last >= 60) {
                LAST_SEEN.put(player.getUUID(), tick);
                Distress.add(player, 0.05f);
                DebugFeed.event(player, "shadow seen: distress +%.4f -> %.4f", 0.05f, Distress.get(player));
            }
        } else if (kind == StressPayload.SHADOW_NEAR) { // a shadow is near: pulse distress up toward 0.6
            Integer last = LAST_NEAR.get(player.getUUID());
            if (last == null || tick - last >= 15) {
                LAST_NEAR.put(player.getUUID(), tick);
                Distress.raiseTo(player, 0.03f, 0.6f);
                // LAST_NEAR is re-stamped on every pulse, so steady pulses 15 ticks apart never
                // leave a gap over SHADOW_NEAR_EVENT_GAP. The debug event fires only on the first
                // pulse, or after a pause of more than 60 ticks.
                if (last == null || tick - last > SHADOW_NEAR_EVENT_GAP) {
                    DebugFeed.event(player, "shadow close: distress rising to %.4f", 0.6f);
                }
            }
        }
    }
}
