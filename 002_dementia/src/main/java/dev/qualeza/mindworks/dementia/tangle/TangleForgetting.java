package dev.qualeza.mindworks.dementia.tangle;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.net.TangleApartPayload;
import dev.qualeza.mindworks.dementia.net.TangleNoticePayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The forgettings: hunters that stalk, guard or perch near the players lost in a Tangle region, and
 * take whoever they catch back to their spawn or the square. Also drives the leash, a faster hunter
 * sent after a single friend, and the grey that grows as a player strays from the team.
 */
public final class TangleForgetting {

    /** How many forgettings may walk one slot at once. */
    private static final int MAX = 6;
    /** How far it notices a player. */
    private static final double REACH = 12;
    /** A teammate within this shortens its reach, in small teams. */
    private static final double CLOSE = 4;
    /** Stalking speed, blocks per tick. */
    private static final double SPEED = 0.3;
    /** How long it stares at a noticed player before it decides, ticks. */
    private static final int STARE = 40;
    /** How long a taken player's screen goes dark, ticks. */
    private static final int BLINK = 30;
    /** Ticks after the take before the player is moved. */
    private static final int DARK_AT = 10;
    /** How long it rests after taking someone, ticks. */
    private static final int REST = 400;
    /** From this many together on your slot, it walks faster and rests shorter. */
    private static final int CROWD = 3;
    private static final double CROWD_SPEED = 1.05;
    private static final double CROWD_REST = 0.75;
    /** Pause before it starts hunting someone who escaped its stare, ticks. */
    private static final int ESCAPED_PAUSE = 30;
    /** Players within this see its particles. */
    private static final double SEEN = 48;
    /**
     * Tested only on ten-tick steps, so these should stay multiples of 10. A value of 25 would
     * fire only every 50 ticks.
     */
    private static final int HEARTBEAT_EVERY = 30;
    private static final int GROWL_EVERY = 110;
    /** Inside this the tower simply swallows it. */
    private static final double HAVEN = 20;
    private static final int HAVEN_REST = 200;

    private static final SoundEvent HEARTBEAT = sound("hunter_heartbeat");
    private static final SoundEvent GROWL = sound("hunter_growl");
    private static final SoundEvent NOTICE = sound("hunter_notice");
    private static final SoundEvent TAKE = sound("hunter_take");
    private static final SoundEvent LURCH_SOUND = sound("hunter_lurch");

    private static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle." + name));
    }

    private static final int START_MIN_CELLS = 1;
    private static final int STRAY_REST = 120;
    private static final int START_MAX_CELLS = 2;
    /** Beyond this it turns back on its own. */
    private static final double LOSE = 80;
    /** How long it stays away after losing or missing someone, ticks. */
    private static final int REAPPEAR = 80;
    /** How many cells away it starts from someone on a quest. */
    private static final int QUEST_MIN_CELLS = 1;
    private static final int QUEST_MAX_CELLS = 2;
    private static final double LURCH_FROM = 40;
    private static final double LURCH = 4.5;
    private static final int LURCH_ODDS = 4;
    private static final float GUARD_ODDS = 0.3f;
    private static final float PERCH_ODDS = 0.3f;
    private static final double GUARD_AT = 0.55;
    private static final double GUARD_HOVER = 2.5;
    private static final double SIGHT = 28;
    private static final int SIGHT_TICKS = 20;
    private static final double HUNT_SPEED = 0.36;
    private static final double WAIT_LOSE = 80;
    private static final double DREAD = 20;
    private static final double APART_FROM = 24;
    private static final double APART_FULL = 64;

    private enum Mode { STALK, GUARD, PERCH, HUNT }

    private static final class Forgetting {
        Mode mode = Mode.STALK;
        /** How long the nearest player has had it in sight while it waits. */
        int seen;
        @Nullable Vec3 pos;
        @Nullable TangleHunter hunter;
        @Nullable UUID noticed;
        /**
         * Tick at which the stare began.
         */
        long since;
        long restUntil;
    }

    /**
     * Keyed by region slot.
     */
    private static final Map<Integer, List<Forgetting>> FORGETTINGS = new HashMap<>();

    /**
     * Moves the first forgetting of the player's slot to where the player stands, clearing its
     * stare and rest. Returns false if the slot has none.
     */
    static boolean comeNow(net.minecraft.server.level.ServerPlayer player) {
        // Keeps its mode and entity and does not fade it. The next step retargets the entity to
        // the new spot.
        List<Forgetting> list = FORGETTINGS.get(TangleLayout.slotAt(player.getX()));
        if (list == null || list.isEmpty()) return false;
        Forgetting one = list.get(0);
        one.pos = player.position();
        one.noticed = null; one.restUntil = 0;
        return true;
    }

    /**
     * Sets the first forgetting of the player's slot waiting at a guard or perch spot. Returns false
     * if there is no forgetting, no region or no spot.
     */
    static boolean waitNow(net.minecraft.server.level.ServerPlayer player, boolean guard) {
        List<Forgetting> list = FORGETTINGS.get(TangleLayout.slotAt(player.getX()));
        TangleState.Region region = TangleState.of(player.server).regionAt(player.getX());
        if (list == null || list.isEmpty() || region == null) return false;
        Vec3 at = guard ? guardSpot(player.serverLevel(), region) : perchSpot(player.serverLevel(), region, player);
        if (at == null) return false;
        Forgetting one = list.get(0);
        // The old entity is faded first. The next step spawns a fresh one at the waiting spot.
        vanish(one);
        one.pos = at;
        one.mode = guard ? Mode.GUARD : Mode.PERCH;
        one.seen = 0;
        one.noticed = null; one.restUntil = 0;
        return true;
    }

    public static void clear() {
        FORGETTINGS.values().forEach(list -> list.forEach(TangleForgetting::vanish));
        FORGETTINGS.clear();
        LEASHES.values().forEach(leash -> leash.hunter.fadeOut());
        LEASHES.clear();
    }

    // The leash: a hunter that appears between a friend and the tower and walks straight at them,
    // faster than any forgetting. When it reaches them they are forgotten; it fades if they leave
    // the region or disconnect.
    private static final double LEASH_SPEED = 0.55;
    private static final double LEASH_FROM = 18;
    private static final double LEASH_CATCH = 1.6;
    private static final int LEASH_HEARTBEAT_EVERY = 14;

    private static final class Leash {
        final TangleState.Region region;
        final TangleHunter hunter;
        Vec3 pos;

        Leash(TangleState.Region region, TangleHunter hunter, Vec3 pos) {
            this.region = region; this.hunter = hunter; this.pos = pos;
        }
    }

    /**
     * Keyed by the friend's id, so a friend has at most one leash.
     */
    private static final Map<UUID, Leash> LEASHES = new HashMap<>();

    static boolean leashed(net.minecraft.server.level.ServerPlayer friend) {
        return LEASHES.containsKey(friend.getUUID());
    }

    static void leash(net.minecraft.server.level.ServerLevel tangle, TangleState.Region region,
                      net.minecraft.server.level.ServerPlayer friend, Vec3 tower) {
        if (leashed(friend)) return;
        // The y part is dropped so the spawn point is level with the friend, 18 blocks out toward
        // the tower.
        Vec3 direction = tower.subtract(friend.position()).multiply(1, 0, 1).normalize();
        Vec3 pos = friend.position().add(direction.scale(LEASH_FROM));
        TangleHunter hunter = new TangleHunter(MindworksDementia.TANGLE_HUNTER, tangle);
        hunter.owner = region.owner();
        hunter.setLeash();
        hunter.setPos(pos);
        hunter.target = pos;
        tangle.addFreshEntity(hunter);
        LEASHES.put(friend.getUUID(), new Leash(region, hunter, pos));
        friend.playNotifySound(NOTICE, SoundSource.HOSTILE, 1.0f, 0.7f);
        tangle.playSound(null, pos.x, pos.y + 1, pos.z, GROWL, SoundSource.HOSTILE, 3.0f, 0.6f);
    }

    private static void tickLeashes(MinecraftServer server, net.minecraft.server.level.ServerLevel tangle, long now) {
        // Returning true drops the leash. Its hunter is always faded first, so no entity is left
        // without an entry.
        LEASHES.entrySet().removeIf(entry -> {
            Leash leash = entry.getValue();
            net.minecraft.server.level.ServerPlayer friend = server.getPlayerList().getPlayer(entry.getKey());
            // The leash ends without a take if the friend is offline, the entity is gone, or the
            // friend has left the region.
            if (friend == null || leash.hunter.isRemoved() || !Tangle.isIn(friend, leash.region)) {
                leash.hunter.fadeOut();
                return true;
            }
            Vec3 toward = friend.position().subtract(leash.pos);
            if (toward.length() <= LEASH_CATCH) {
                forget(server, leash.region, friend);
                leash.hunter.fadeOut();
                return true;
            }
            // It never steps past the friend. From 18 blocks away, a friend standing still is
            // caught after about (18 - 1.6) / 0.55, or 30 ticks.
            leash.pos = leash.pos.add(toward.normalize().scale(Math.min(toward.length(), LEASH_SPEED)));
            leash.hunter.target = leash.pos;
            if (now % LEASH_HEARTBEAT_EVERY == 0) {
                tangle.playSound(null, leash.pos.x, leash.pos.y + 1, leash.pos.z, HEARTBEAT, SoundSource.HOSTILE, 3.0f, 1.3f);
            }
            // Particles are sent only to the leashed friend, every other tick.
            if (now % 2 == 0) {
                tangle.sendParticles(friend, net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, true, leash.pos.x, leash.pos.y + 1.2, leash.pos.z, 4, 0.3, 0.7, 0.3, 0.01);
            }
            return false;
        });
    }

    public static void tick(MinecraftServer server, net.minecraft.server.level.ServerLevel tangle, TangleState state) {
        tickLeashes(server, tangle, server.getTickCount());
        // Leashes move every tick. Everything below runs on every tenth tick only, so every
        // interval it checks counts in ticks but is tested in steps of ten.
        if (server.getTickCount() % 10 != 0) return;
        long now = server.getTickCount();

        Map<Integer, List<net.minecraft.server.level.ServerPlayer>> teams = new HashMap<>();
        for (net.minecraft.server.level.ServerPlayer player : tangle.players()) {
            TangleState.Region region = state.regionAt(player.getX());
            if (region == null || player.getUUID().equals(region.owner()) || player.isSpectator()) continue;
            if (Tangle.lostInside(server, region) == null) continue;
            teams.computeIfAbsent(region.slot(), s -> new ArrayList<>()).add(player);
        }
        // Slots that no longer have a lost team lose their forgettings and entities.
        FORGETTINGS.entrySet().removeIf(entry -> {
            if (teams.containsKey(entry.getKey())) return false;
            entry.getValue().forEach(TangleForgetting::vanish);
            return true;
        });

        for (Map.Entry<Integer, List<net.minecraft.server.level.ServerPlayer>> entry : teams.entrySet()) {
            List<net.minecraft.server.level.ServerPlayer> team = entry.getValue();
            // Every second, grey each player's screen by how far they are from the team.
            if (now % 20 == 0) {
                TangleState.Region here = state.regionAt(team.get(0).getX());
                for (net.minecraft.server.level.ServerPlayer friend : team) {
                    // A safe player is measured against nobody and so never greys.
                    apart(friend, TangleQuest.safe(here, friend) ? List.of(friend) : team);
                }
            }

            TangleState.Region region = state.regionAt(team.get(0).getX());
            // Players already found are not counted and not hunted.
            List<net.minecraft.server.level.ServerPlayer> looking = team.stream().filter(player -> !TangleTogether.found(player)).toList();
            List<Forgetting> list = FORGETTINGS.computeIfAbsent(entry.getKey(), s -> new ArrayList<>());
            // One forgetting for each player still looking, up to MAX. Surplus ones are faded from
            // the end of the list.
            int wanted = Math.min(looking.size(), MAX);
            while (list.size() < wanted) list.add(new Forgetting());
            while (list.size() > wanted) vanish(list.remove(list.size() - 1));
            // Only players neither safe nor immune are hunted.
            List<net.minecraft.server.level.ServerPlayer> hunted = looking.stream().filter(player -> !TangleQuest.safe(region, player) && !TangleQuest.immune(region, player)).toList();
            for (Forgetting one : list) walk(server, tangle, region, one, hunted, team, now);
        }
    }

    private static void walk(MinecraftServer server, net.minecraft.server.level.ServerLevel tangle, TangleState.Region region, Forgetting one,
                             List<net.minecraft.server.level.ServerPlayer> looking, List<net.minecraft.server.level.ServerPlayer> team, long now) {
        if (now < one.restUntil) return;
        // With nobody to hunt it keeps its position and entity but does nothing.
        if (looking.isEmpty()) return;

        // A null position means it vanished or was never placed. Prey choice prefers the first
        // straying player, then any questing one, then a random one.
        if (one.pos == null) {
            net.minecraft.server.level.ServerPlayer prey = looking.stream()
                    .filter(player -> TangleQuest.straying(region, player))
                    .findFirst()
                    .or(() -> looking.stream().filter(TangleQuest::questing).findAny())
                    .orElse(looking.get(tangle.getRandom().nextInt(looking.size())));
            appear(tangle, region, one, prey);
        }

        Vec3 pos = one.pos;
        BlockPos tower = TangleCopies.tower(region);
        // Any forgetting inside the haven, by walking or by placement, is removed and kept away
        // for 200 ticks.
        if (tower != null && pos.distanceToSqr(Vec3.atBottomCenterOf(tower)) < HAVEN * HAVEN) {
            vanish(one);
            one.restUntil = now + HAVEN_REST;
            return;
        }
        show(tangle, region, one);
        presence(tangle, region, pos, looking, now);

        // While it stares it neither moves nor notices anyone else. Both branches return.
        if (one.noticed != null) {
            net.minecraft.server.level.ServerPlayer friend = looking.stream()
                    .filter(player -> player.getUUID().equals(one.noticed))
                    .findFirst()
                    .orElse(null);
            // The prey is looked up among the hunted only. A prey that turned safe or immune
            // counts as gone and sends it away.
            if (friend == null || now - one.since >= STARE) {
                // Worked out before the take, because the rest that follows depends on it.
                boolean straying = friend != null && TangleQuest.straying(region, friend);
                boolean caught = friend != null && friend.position().distanceTo(pos) < reach(friend, team) * 1.5;
                one.noticed = null;
                // A forgetting already hunting gets no second chance. Only a stalk, guard or perch
                // gets turned into a hunt.
                if (caught || friend == null || one.mode == Mode.HUNT) {
                    if (caught) forget(server, region, friend);
                    vanish(one);
                    // A crowd shortens the rest to 400 * 0.75 = 300 ticks.
                    int rest = team.size() >= CROWD ? (int) (REST * CROWD_REST) : REST;
                    // Catching someone who strays rests only 120 ticks. Any other catch rests the
                    // full or crowd rest. A miss, or a prey that is gone, comes back after 80.
                    one.restUntil = now + (caught ? (straying ? STRAY_REST : rest) : REAPPEAR);
                } else {
                    one.mode = Mode.HUNT;                  // it was only looking, but now it means it
                    one.restUntil = now + ESCAPED_PAUSE;
                    tangle.playSound(null, pos.x, pos.y + 1, pos.z, GROWL, SoundSource.HOSTILE, 3.0f, 0.6f);
                }
                return;
            }
            return;
        }

        // Cannot throw, because an empty list returned above.
        net.minecraft.server.level.ServerPlayer nearest = looking.stream().min(Comparator.comparingDouble(player -> player.position().distanceToSqr(pos))).orElseThrow();
        Vec3 toward = nearest.position().subtract(pos);
        // Guards and perches never move. They only notice, or turn into hunters once seen.
        if (one.mode == Mode.GUARD || one.mode == Mode.PERCH) {
            watch(tangle, region, one, nearest, toward, team, now);
            return;
        }
        // Too far away, it gives up for a while.
        if (toward.length() > LOSE) {
            vanish(one);
            one.restUntil = now + REAPPEAR;
            return;
        }
        if (toward.length() < reach(nearest, team)) {
            one.noticed = nearest.getUUID();
            one.since = now;
            notice(tangle, region, nearest);
            return;
        }
        double speed = one.mode == Mode.HUNT ? HUNT_SPEED : SPEED;
        // The forgettings move only on every tenth tick, so the per-tick speed is scaled to one
        // step: 0.3 becomes 3 blocks a step, or 3.15 in a crowd.
        speed *= 10;
        if (team.size() >= CROWD) speed *= CROWD_SPEED;
        // A lurch happens only within 40 blocks, with one chance in four per step.
        boolean lurch = toward.length() < LURCH_FROM && tangle.getRandom().nextInt(LURCH_ODDS) == 0;
        if (lurch) speed += LURCH;
        // It stops 2 blocks short of the player and never steps backwards. A lurch adds 4.5 blocks
        // unscaled, so a crowd step can be 7.65 blocks, still capped at distance - 2.
        one.pos = pos.add(toward.normalize().scale(Math.max(0.0, Math.min(toward.length() - 2.0, speed))));
        if (lurch && one.hunter != null) {
            one.hunter.lurch(one.pos);
            tangle.playSound(null, one.pos.x, one.pos.y + 1, one.pos.z, LURCH_SOUND, SoundSource.HOSTILE, 2.0f, 0.8f + 0.4f * tangle.getRandom().nextFloat());
        }
    }

    /**
     * Places a fresh forgetting. Unless the prey is straying, it may wait at a guard or perch spot;
     * otherwise, or when no such spot is found, it starts stalking from a nearby street corner.
     */
    private static void appear(net.minecraft.server.level.ServerLevel tangle, TangleState.Region region, Forgetting one, net.minecraft.server.level.ServerPlayer prey) {
        one.seen = 0;
        float roll = tangle.getRandom().nextFloat();
        Vec3 home = null;
        if (!TangleQuest.straying(region, prey)) {
            // Rolls below 0.3 guard and rolls from 0.3 to 0.6 perch. The rest, and all straying
            // prey, stalk.
            if (roll < GUARD_ODDS) { home = guardSpot(tangle, region); one.mode = Mode.GUARD; }
            else if (roll < GUARD_ODDS + PERCH_ODDS) { home = perchSpot(tangle, region, prey); one.mode = Mode.PERCH; }
        }
        if (home == null) { home = start(region, prey); one.mode = Mode.STALK; }
        one.pos = home;
    }

    /** A spot hovering partway between the tower and one of the region's lying memories. */
    @Nullable
    private static Vec3 guardSpot(net.minecraft.server.level.ServerLevel tangle, TangleState.Region region) {
        BlockPos tower = TangleCopies.tower(region);
        List<Vec3> memories = TangleQuest.lying(region);
        if (tower == null || memories.isEmpty()) return null;
        Vec3 memory = memories.get(tangle.getRandom().nextInt(memories.size()));
        // 0.55 of the way from the tower's base to the memory, hovering 2.5 above the memory's
        // height.
        Vec3 between = Vec3.atBottomCenterOf(tower).lerp(memory, GUARD_AT);
        Vec3 at = new Vec3(between.x, memory.y + GUARD_HOVER, between.z);
        // Never inside the tower's haven.
        return at.distanceToSqr(Vec3.atBottomCenterOf(tower)) > HAVEN * HAVEN ? at : null;
    }

    /** The top of a random cell within two cells of the player, never the tower's cell, and only if
     *  the chunk is loaded and the surface is high enough. */
    @Nullable
    private static Vec3 perchSpot(net.minecraft.server.level.ServerLevel tangle, TangleState.Region region,
                                  net.minecraft.server.level.ServerPlayer prey) {
        // A 5 by 5 block of cells around the player, the player's own cell included.
        int i = TangleLayout.cellI(region.slot(), prey.getX()) + tangle.getRandom().nextIntBetweenInclusive(-2, 2);
        int j = TangleLayout.cellJ(prey.getZ()) + tangle.getRandom().nextIntBetweenInclusive(-2, 2);
        int[] tower = TangleCopies.towerCell(region);
        if (tower != null && tower[0] == i && tower[1] == j) return null;
        BlockPos cell = TangleLayout.cellCenter(region.slot(), region.seed(), i, j);
        // A block position shifted by 4 gives chunk coordinates. An unloaded chunk yields no spot
        // rather than loading it.
        if (!tangle.hasChunk(cell.getX() >> 4, cell.getZ() >> 4)) return null;
        int surface = tangle.getHeight(Heightmap.Types.MOTION_BLOCKING, cell.getX(), cell.getZ());
        // Below height 68 there is no perch. The spot sits 0.2 above the block at the cell centre.
        return surface > 67 ? new Vec3(cell.getX() + 0.5, surface + 0.2, cell.getZ() + 0.5) : null;
    }

    private static void watch(net.minecraft.server.level.ServerLevel tangle, TangleState.Region region, Forgetting one,
                              net.minecraft.server.level.ServerPlayer nearest, Vec3 toward, List<net.minecraft.server.level.ServerPlayer> team, long now) {
        if (toward.length() > LOSE) {
            vanish(one);
            one.restUntil = now + REAPPEAR;
            return;
        }
        if (toward.length() < reach(nearest, team)) {
            one.noticed = nearest.getUUID();
            one.since = now;
            notice(tangle, region, nearest);
            return;
        }
        boolean seen = toward.length() < SIGHT && one.hunter != null && nearest.hasLineOfSight(one.hunter);
        // Each step is ten ticks, so being in sight adds 10 and being out of sight takes 5. Two
        // sighted steps in a row reach SIGHT_TICKS, and one gap only halves the count.
        one.seen = seen ? one.seen + 10 : Math.max(0, one.seen - 5);
        if (one.seen >= SIGHT_TICKS) {
            one.mode = Mode.HUNT;
            Vec3 pos = one.pos;
            tangle.playSound(null, pos.x, pos.y + 1, pos.z, GROWL, SoundSource.HOSTILE, 3.0f, 0.7f);
            nearest.playNotifySound(LURCH_SOUND, SoundSource.HOSTILE, 0.8f, 0.6f);
        }
    }

    private static void show(net.minecraft.server.level.ServerLevel tangle, TangleState.Region region, Forgetting one) {
        if (one.hunter == null || one.hunter.isRemoved()) {
            TangleHunter hunter = new TangleHunter(MindworksDementia.TANGLE_HUNTER, tangle);
            hunter.owner = region.owner();
            hunter.setPos(one.pos);
            tangle.addFreshEntity(hunter);
            one.hunter = hunter;
        }
        one.hunter.target = one.pos;
    }

    private static void vanish(Forgetting one) {
        one.pos = null;
        if (one.hunter != null) {
            one.hunter.fadeOut();
            one.hunter = null;
        }
    }

    /** Where a stalk begins: a street corner one or two cells from the player in a random direction. */
    private static Vec3 start(TangleState.Region region, net.minecraft.server.level.ServerPlayer player) {
        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        int cells = TangleQuest.straying(region, player)
                ? START_MIN_CELLS + player.getRandom().nextInt(2)
                : TangleQuest.questing(player) ? QUEST_MIN_CELLS + player.getRandom().nextInt(QUEST_MAX_CELLS)
                : START_MIN_CELLS + player.getRandom().nextInt(START_MAX_CELLS);
        // Rounding snaps the angle onto the grid. At 45 degrees, one or two cells both give offset
        // (1, 1). Near 20 degrees with one cell it gives (1, 0).
        int i = TangleLayout.cellI(region.slot(), player.getX()) + (int) Math.round(Math.cos(angle) * cells);
        int j = TangleLayout.cellJ(player.getZ()) + (int) Math.round(Math.sin(angle) * cells);
        return Vec3.atBottomCenterOf(Tangle.streetCorner(region, i, j));
    }

    private static double reach(net.minecraft.server.level.ServerPlayer friend, List<net.minecraft.server.level.ServerPlayer> team) {
        // Only teams under CROWD shrink the reach, and only while another teammate is within CLOSE
        // of this player.
        boolean close = team.size() < CROWD && team.stream().anyMatch(other -> other != friend && other.distanceTo(friend) <= CLOSE);
        // Close gives 6 blocks and otherwise 12. The catch test later uses 1.5 times this, so 9 or
        // 18.
        return close ? CLOSE * 1.5 : REACH;
    }

    /** Particles around the forgetting for nearby players, plus its periodic heartbeat and growl. */
    private static void presence(net.minecraft.server.level.ServerLevel tangle, TangleState.Region region, Vec3 pos,
                                 List<net.minecraft.server.level.ServerPlayer> team, long now) {
        for (net.minecraft.server.level.ServerPlayer friend : team) {
            if (friend.position().distanceToSqr(pos) > SEEN * SEEN) continue;
            tangle.sendParticles(friend, ParticleTypes.LARGE_SMOKE, true, pos.x, pos.y + 1, pos.z, 12, 0.35, 0.8, 0.35, 0.005);
            tangle.sendParticles(friend, ParticleTypes.SQUID_INK, true, pos.x, pos.y + 1.2, pos.z, 6, 0.25, 0.6, 0.25, 0.01);
            // Souls at its feet, flames over its head, portal particles drifting around it.
            tangle.sendParticles(friend, ParticleTypes.SCULK_SOUL, true, pos.x, pos.y + 0.4, pos.z, 1, 0.3, 0.2, 0.3, 0.02);
            tangle.sendParticles(friend, ParticleTypes.SOUL_FIRE_FLAME, true, pos.x, pos.y + 2.6, pos.z, 2, 0.25, 0.15, 0.25, 0.005);
            tangle.sendParticles(friend, ParticleTypes.REVERSE_PORTAL, true, pos.x, pos.y + 0.3, pos.z, 6, 0.6, 0.1, 0.6, 0.02);
            // And while it is close, ash falls around the player.
            if (friend.position().distanceToSqr(pos) < 400)
                tangle.sendParticles(friend, ParticleTypes.ASH, true, friend.getX(), friend.getY() + 2.5, friend.getZ(), 40, 4.0, 1.5, 4.0, 0.0);
        }

        // Plays wherever it stands, heard by everyone nearby, not only those close enough for
        // particles.
        if (now % HEARTBEAT_EVERY == 0)
            tangle.playSound(null, pos.x, pos.y + 1, pos.z, HEARTBEAT, SoundSource.HOSTILE, 2.5f, 1.0f);
        if (now % GROWL_EVERY == 0)
            tangle.playSound(null, pos.x, pos.y + 1, pos.z, GROWL, SoundSource.HOSTILE, 2.0f, 0.9f + 0.2f * tangle.getRandom().nextFloat());
    }

    /** Plays the notice sound at the noticed player and tells every client on the slot who was noticed. */
    private static void notice(net.minecraft.server.level.ServerLevel tangle, TangleState.Region region, net.minecraft.server.level.ServerPlayer friend) {
        tangle.playSound(null, friend.getX(), friend.getY(), friend.getZ(), NOTICE, SoundSource.HOSTILE, 2.0f, 1.0f);
        // Sent only to players standing on this slot who can receive it.
        TangleNoticePayload payload = new TangleNoticePayload(friend.getId(), 70);
        for (net.minecraft.server.level.ServerPlayer player : tangle.players())
            if (TangleLayout.slotAt(player.getX()) == region.slot() && ServerPlayNetworking.canSend(player, TangleNoticePayload.ID))
                ServerPlayNetworking.send(player, payload);
    }

    /** Takes a friend: their screen goes dark, what they hold is dropped, and they wake at their
     *  spawn, or on the square if they can see the tower or have no spawn. */
    private static void forget(MinecraftServer server, TangleState.Region region, net.minecraft.server.level.ServerPlayer friend) {
        Tangle.blink(friend, BLINK);
        friend.playNotifySound(TAKE, SoundSource.HOSTILE, 1.0f, 1.0f);
        // The move comes 10 ticks into the 30-tick blink, so it happens while the screen is dark.
        Tangle.later(server, DARK_AT, () -> {
            // Someone who left the region during those ticks is not moved and keeps what they
            // hold.
            if (!Tangle.isIn(friend, region)) return;
            TangleQuest.dropHeld(friend);
            BlockPos bed = TangleCopies.spawn(friend);
            // Facing is kept and the pitch is levelled.
            if (!TangleQuest.seesTower(friend) && bed != null)
                friend.teleportTo(friend.serverLevel(), bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5,
                        friend.getYRot(), 0.0f);
            else
                TangleCopies.toSquare(friend, region);
        });
    }

    /** Grey the world in proportion to how far you are from the nearest of your friends. */
    private static void apart(net.minecraft.server.level.ServerPlayer friend, List<net.minecraft.server.level.ServerPlayer> team) {
        // With no other teammate, including the single-entry list given to a safe player, the
        // distance is 0 and the screen gets no grey.
        double near = team.stream().filter(other -> other != friend).mapToDouble(other -> other.distanceTo(friend)).min().orElse(0);
        // Linear from 24 to 64 blocks. At 44 blocks it gives (44 - 24) / 40 = 0.5. From 64 blocks
        // on it stays at 1.
        float grey = (float) Mth.clamp((near - APART_FROM) / (APART_FULL - APART_FROM), 0, 1);
        if (ServerPlayNetworking.canSend(friend, TangleApartPayload.ID))
            ServerPlayNetworking.send(friend, new TangleApartPayload(grey));
    }

    private TangleForgetting() {
    }
}
