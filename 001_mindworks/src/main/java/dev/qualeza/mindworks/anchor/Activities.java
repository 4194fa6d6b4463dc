/*
 * Turns vanilla statistic counters and a few player events into calm and distress changes. Once a
 * second, the tick handler snapshots each player's counters, compares them with the previous
 * snapshot and passes the increases to Calm, Distress and the advancement helper. The same pass
 * checks whether the player is standing still near a lit campfire. Waking early in the day
 * relieves illness severity through AnchorSystem, at most once per day. All per-player state lives
 * in UUID-keyed maps that the disconnect handler clears.
 */
package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.MindworksAdvancements;
import dev.qualeza.mindworks.debug.DebugFeed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Ordinary activity as stabilizer. Polls vanilla statistics each second and
 * raises calm for fishing, breeding, harvesting, planting and music; resting
 * still beside a lit campfire raises calm too. Damage dealt raises Distress
 * instead.
 *
 * <p>Plants are listed by tag, so the lists hold no specific items.
 */
public final class Activities {
    /**
     * Poll period: 20 ticks is one second at the normal server rate, and the damage rate below
     * divides by it.
     */
    private static final int INTERVAL_TICKS = 20;
    private static final double STILL_DISTANCE = 0.2;
    private static final long MORNING_TICKS = 1000;
    private static final List<TagKey<Item>> PLANTABLE =
            List.of(ItemTags.VILLAGER_PLANTABLE_SEEDS, ItemTags.SAPLINGS);
    private static final Map<UUID, int[]> TOTALS = new HashMap<>();
    private static final Map<UUID, Vec3> POS = new HashMap<>();
    /**
     * Server tick of the last record play that raised calm, used to limit music rewards to one a
     * minute.
     */
    private static final Map<UUID, Integer> LAST_RECORD = new HashMap<>();
    private static final Map<UUID, Boolean> RESTING = new HashMap<>();
    /**
     * In-game day index of the last sleep relief, limiting relief to one per day.
     */
    private static final Map<UUID, Long> RESTED_DAY = new HashMap<>();

    private Activities() {
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Activities::tick);
        EntitySleepEvents.STOP_SLEEPING.register((entity, sleepingPos) -> {
            // Example: day time 48500 gives 48500 % 24000 = 500, which is below 1000, so waking
            // then counts as rested; waking at 49500 (remainder 1500) does not.
            if (entity instanceof ServerPlayer player
                    && player.level().getDayTime() % 24000L < MORNING_TICKS) {
                rested(player);
            }
        });
        // Clearing every entry means the first poll after rejoining only records a baseline and a
        // new stillness position.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.player.getUUID();
            TOTALS.remove(uuid);
            POS.remove(uuid);
            LAST_RECORD.remove(uuid);
            RESTING.remove(uuid);
            RESTED_DAY.remove(uuid);
        });
    }

    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            stats(player);
            campfire(player);
        }
    }

    private static void stats(ServerPlayer player) {
        ServerStatsCounter stats = player.getStats();
        int crops = 0;
        for (Holder<Block> crop : BuiltInRegistries.BLOCK.getTagOrEmpty(BlockTags.CROPS)) {
            crops += stats.getValue(Stats.BLOCK_MINED.get(crop.value()));
        }
        int planted = 0;
        for (TagKey<Item> tag : PLANTABLE) {
            for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                planted += stats.getValue(Stats.ITEM_USED.get(item.value()));
            }
        }
        // Index order matters to the comparisons below: 0 fish, 1 breeding, 2 crops, 3 record
        // plays, 4 note block plays, 5 planting, 6 damage dealt.
        int[] now = {
                stats.getValue(Stats.CUSTOM.get(Stats.FISH_CAUGHT)),
                stats.getValue(Stats.CUSTOM.get(Stats.ANIMALS_BRED)),
                crops,
                stats.getValue(Stats.CUSTOM.get(Stats.PLAY_RECORD)),
                stats.getValue(Stats.CUSTOM.get(Stats.PLAY_NOTEBLOCK)),
                planted,
                stats.getValue(Stats.CUSTOM.get(Stats.DAMAGE_DEALT))
        };
        // The first poll for a player only stores the baseline, so totals that vanilla kept from
        // earlier sessions never count.
        int[] before = TOTALS.put(player.getUUID(), now);
        if (before == null) {
            return;
        }
        if (now[0] > before[0]) {
            // Scales by the number caught since the last poll, e.g. two fish in one second add 0.5
            // calm.
            Calm.add(player, 0.25F * (now[0] - before[0]));
            event(player, "caught a fish");
        }
        if (now[1] > before[1]) {
            Calm.add(player, 0.20F * (now[1] - before[1]));
            event(player, "bred animals");
        }
        if (now[2] > before[2]) {
            // Harvesting uses raiseTo with a 0.6 limit instead of add, e.g. 10 crops broken in one
            // second pass 0.3.
            Calm.raiseTo(player, 0.03F * (now[2] - before[2]), 0.6F);
            event(player, "harvested crops");
        }
        int tick = player.getServer().getTickCount();
        Integer last = LAST_RECORD.get(player.getUUID());
        // 1200 ticks is one minute. A record play inside that window still updates the stored
        // totals, so it is used up and never rewarded later.
        if (now[3] > before[3] && (last == null || tick - last >= 1200)) {
            LAST_RECORD.put(player.getUUID(), tick);
            Calm.add(player, 0.4F);
            MindworksAdvancements.grant(player, MindworksAdvancements.MUSIC);
            event(player, "played music");
        }
        if (now[4] > before[4]) {
            Calm.raiseTo(player, 0.02F * (now[4] - before[4]), 0.3F);
        }
        if (now[5] > before[5]) {
            Calm.raiseTo(player, 0.02F * (now[5] - before[5]), 0.5F);
            event(player, "planted");
        }
        if (now[6] > before[6]) {
            // The increase is scaled by 0.004 and divided by the poll interval, with 0.25 as the
            // limit, e.g. a rise of 100 gives 0.004 * 100 / 20 = 0.02.
            Distress.raiseTo(player, (0.004F * (now[6] - before[6])) / INTERVAL_TICKS,
                    0.25F);
            DebugFeed.event(player, "fighting: distress %.4f", Distress.get(player));
        }
    }

    private static void campfire(ServerPlayer player) {
        Vec3 pos = player.position();
        Vec3 before = POS.put(player.getUUID(), pos);
        // Stillness is measured against the position one poll earlier, so the first poll after
        // joining never counts as resting.
        boolean resting = before != null && pos.distanceTo(before) < STILL_DISTANCE
                && !player.isSpectator() && nearLitCampfire(player);
        if (resting != RESTING.getOrDefault(player.getUUID(), false)) {
            RESTING.put(player.getUUID(), resting);
            if (resting) {
                MindworksAdvancements.grant(player, MindworksAdvancements.CAMPFIRE);
                event(player, "resting by a campfire");
            }
        }
        if (resting) {
            Calm.raiseTo(player, 0.03F, 0.6F);
        }
    }

    private static boolean nearLitCampfire(ServerPlayer player) {
        BlockPos center = player.blockPosition();
        // Scans a 9 by 5 by 9 box around the player's block, 405 positions, and stops at the first
        // lit campfire.
        int r = 4;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -2, -r),
                center.offset(r, 2, r))) {
            if (CampfireBlock.isLitCampfire(player.level().getBlockState(pos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waking in the morning relieves severity, clears distress and raises
     * calm. At most one relief per in-game day.
     */
    private static void rested(ServerPlayer player) {
        long day = player.level().getDayTime() / 24000L;
        // The day is stored before the check, so a second wake-up on the same day finds it and
        // returns early.
        Long last = RESTED_DAY.put(player.getUUID(), day);
        if (last != null && last == day) {
            return;
        }
        // Sixty seconds of anchor relief: each consented illness drops by anchorRelief * 60 of its
        // current severity, down to its recovery floor. A paused player gets 0 back and no change,
        // but distress and calm below are still applied.
        float relief = AnchorSystem.relieve(player, 60.0f);
        Distress.set(player, 0.0f);
        Calm.raiseTo(player, 0.5F, 0.5F);
        MindworksAdvancements.grant(player, MindworksAdvancements.REST);
        DebugFeed.event(player, "slept through the night: severity -%.6f, distress 0, calm %.4f",
                relief, Calm.get(player.getUUID()));
    }

    private static void event(ServerPlayer player, String what) {
        DebugFeed.event(player, "%s: calm %.4f", what, Calm.get(player.getUUID()));
    }
}
