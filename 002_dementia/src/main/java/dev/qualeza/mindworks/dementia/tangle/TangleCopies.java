package dev.qualeza.mindworks.dementia.tangle;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.mixin.EntityTrackerInvoker;
import dev.qualeza.mindworks.dementia.mixin.ServerChunkLoadingManagerAccessor;
import dev.qualeza.mindworks.dementia.net.TangleOpenCellPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Copies of a lost player in their Tangle region: a dummy standing by the tower and a few copies
 * spawned on street corners out of sight. Touching a copy fades it; touching the dummy reaches the lost.
 */
public final class TangleCopies {

    /** Per-region state: the tower cell, whether the tower stands, the dummy and the copies. */
    private static final class Gathering {
        final UUID lost;
        Component name = Component.empty();
        final int i, j;
        boolean square;
        @Nullable LostCopy dummy;      // the figure standing by the tower
        final List<LostCopy> copies = new ArrayList<>();
        long nextCopy;
        Gathering(UUID lost, int i, int j) { this.lost = lost; this.i = i; this.j = j; }
    }

    /**
     * Gatherings are keyed by region slot and arrival spots by player UUID. Both live only in
     * memory, and clear() empties them.
     */
    private static final Map<Integer, Gathering> GATHERINGS = new HashMap<>();
    private static final Map<UUID, BlockPos> SPAWNS = new HashMap<>();

    private static final int COPIES = 6;
    private static final int COPY_MIN_CELLS = 2;   // how many cells from the lost a copy stands
    private static final int COPY_MAX_CELLS = 6;
    private static final double UNSEEN = 20.0;     // a spot closer than this to any player counts as seen
    private static final int REFILL = 300;         // a wrong touch delays the next copy
    private static final float DUMMY_PITCH = -55.0f;   // the dummy looks up

    // Ring, in cells, on which the tower's cell is picked.
    private static final int TOWER_MIN_CELLS = 5;
    private static final int TOWER_MAX_CELLS = 8;


    private TangleCopies() {}

    /** The region's tower cell, picked from the region seed the first time it is asked for. */
    static int[] meeting(TangleState.Region region) {
        // The cell is computed once per slot and then cached. Seeding from the region seed gives
        // the same cell again after the map is cleared.
        Gathering gathering = GATHERINGS.computeIfAbsent(region.slot(), slot -> {
            Random random = new Random(region.seed() ^ 0x70e3L);
            double angle = random.nextDouble() * Math.PI * 2.0;
            // nextInt(4) adds 0 to 3, so the radius is 5 to 8 cells. Rounding puts the cell near
            // the ring rather than on it: angle 45° at radius 5 gives (4, 4).
            int radius = TOWER_MIN_CELLS + random.nextInt(TOWER_MAX_CELLS - TOWER_MIN_CELLS + 1);
            return new Gathering(region.owner(), (int) Math.round(Math.cos(angle) * radius),
                (int) Math.round(Math.sin(angle) * radius));
        });
        // A fresh array, so callers cannot move the stored cell.
        return new int[]{gathering.i, gathering.j};
    }

    /** The tower cell, or null if none has been picked yet. */
    static int @Nullable [] towerCell(TangleState.Region region) {
        Gathering gathering = GATHERINGS.get(region.slot());
        return gathering == null ? null : new int[]{gathering.i, gathering.j};
    }

    static void onVisit(ServerPlayer visitor, TangleState.Region region) {
        Gathering gathering = GATHERINGS.get(region.slot());
        // Nothing happens until meeting() has picked this region's tower cell.
        if (gathering == null) return;
        ServerLevel level = visitor.serverLevel();
        // The tower is built only once per gathering. It must stand before standDummy, which waits
        // on the square flag.
        if (!gathering.square) {
            TangleTower.build(level, region, gathering.i, gathering.j);
            gathering.square = true;
        }
        standDummy(level, region, gathering);
        // Clients that cannot receive the payload still arrive, but they are not told the cell.
        if (ServerPlayNetworking.canSend(visitor, TangleOpenCellPayload.ID)) {
            ServerPlayNetworking.send(visitor, new TangleOpenCellPayload(gathering.i, gathering.j));
        }
        arrive(visitor, region, gathering);
    }

    /** Cells between the tower and the corner a visitor lands on. */
    private static final int ARRIVE_CELLS = 3;
    /** Lands a visitor on a street corner a few cells from the tower, facing it, and remembers the spot. */
    private static void arrive(ServerPlayer visitor, TangleState.Region region, Gathering gathering) {
        ServerLevel level = visitor.serverLevel();
        BlockPos square = TangleTower.base(region, gathering.i, gathering.j);
        RandomSource random = visitor.getRandom();
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Three cells from the tower in a random direction, rounded to whole cells.
        int I = gathering.i + (int) Math.round(Math.cos(angle) * ARRIVE_CELLS);
        int J = gathering.j + (int) Math.round(Math.sin(angle) * ARRIVE_CELLS);
        BlockPos waypoint = Tangle.openGround(level, Tangle.streetCorner(region, I, J));
        // atan2 measures from +x while yaw 0 faces +z, hence the 90° shift. A tower due east gives
        // -90, which faces east. Pitch -12 tilts the view slightly up.
        float yaw = (float) Math.toDegrees(Math.atan2(square.getZ() - waypoint.getZ(),
            square.getX() - waypoint.getX())) - 90.0f;
        visitor.teleportTo(level, waypoint.getX() + 0.5, waypoint.getY(),
            waypoint.getZ() + 0.5, yaw, -12.0f);
        // Each arrival overwrites the visitor's earlier spot.
        SPAWNS.put(visitor.getUUID(), waypoint);
    }

    /** Where the visitor last arrived, if anywhere. */
    @Nullable static BlockPos spawn(ServerPlayer visitor) {
        return SPAWNS.get(visitor.getUUID());
    }

    /** Distance from the tower's centre at which a visitor is put down beside it. */
    private static final double WAKE_RADIUS = 1.5;

    /** Puts the visitor right beside the tower, facing it. */
    static void toSquare(ServerPlayer visitor, TangleState.Region region) {
        Gathering gathering = GATHERINGS.get(region.slot());
        if (gathering == null) return;
        ServerLevel level = visitor.serverLevel();
        BlockPos square = TangleTower.base(region, gathering.i, gathering.j);
        double angle = visitor.getRandom().nextDouble() * Math.PI * 2.0;
        // 1.5 blocks from the centre of the tower's base block, on a random side.
        double x = square.getX() + 0.5 + Math.cos(angle) * WAKE_RADIUS;
        double z = square.getZ() + 0.5 + Math.sin(angle) * WAKE_RADIUS;
        float yaw = (float) Math.toDegrees(Math.atan2(square.getZ() + 0.5 - z,
            square.getX() + 0.5 - x)) - 90.0f;
        visitor.teleportTo(level, x, square.getY(), z, yaw, 0.0f);
    }

    /** The tower's base, or null until the tower has been built. */
    @Nullable static BlockPos tower(TangleState.Region region) {
        Gathering gathering = GATHERINGS.get(region.slot());
        return gathering == null || !gathering.square ? null
            : TangleTower.base(region, gathering.i, gathering.j);
    }

    /** Runs once a second; ends gatherings whose lost is no longer inside. */
    static void tick(MinecraftServer server, TangleState state) {
        // At 20 ticks a second this runs once a second, so nextCopy is only checked on these
        // ticks.
        if (server.getTickCount() % 20 != 0) return;
        ServerLevel tangle = server.getLevel(MindworksDementia.TANGLE);
        GATHERINGS.entrySet().removeIf(entry -> {
            Gathering gathering = entry.getValue();
            TangleState.Region region = state.region(gathering.lost);
            ServerPlayer lost = region == null ? null : Tangle.lostInside(server, region);
            // With the level or the lost gone, the gathering ends: its figures are discarded and
            // the entry is removed. Visitors are sent out only if both the level and the region
            // still exist.
            if (tangle == null || lost == null) {
                if (tangle != null && region != null) wokeWithout(tangle, region, gathering);
                end(gathering);
                return true;
            }
            gathering.name = lost.getDisplayName();
            standDummy(tangle, region, gathering);
            // Faded or otherwise removed copies are dropped so their slots can be refilled.
            gathering.copies.removeIf(Entity::isRemoved);
            if (gathering.copies.size() < COPIES && server.getTickCount() >= gathering.nextCopy) {
                standCopy(tangle, region, gathering, lost);
                // Set even when standCopy found no spot, so a failed pass also waits 50 ticks.
                gathering.nextCopy = server.getTickCount() + 50;
            }
            return false;
        });
    }

    /**
     * Touching a copy fades it and delays the next one. Touching the dummy passes the touch on to the
     * quest unless the region is already remembered.
     */
    static void touch(ServerPlayer visitor, LostCopy copy) {
        // The region is found from the copy's x alone.
        TangleState.Region region = TangleState.of(visitor.server).regionAt(copy.getX());
        ServerPlayer lost = region == null ? null : Tangle.lostInside(visitor.server, region);
        // A copy already fading ignores further touches, so each copy fades only once.
        if (lost == null || copy.fading() > 0) return;
        if (copy.isDummy()) {
            // The dummy never fades and never delays copies.
            if (!TangleQuest.remembered(region)) TangleQuest.touch(visitor, lost, region);
            return;
        }
        copy.fade();
        ServerLevel level = visitor.serverLevel();
        level.playSound(null, copy.getX(), copy.getY(), copy.getZ(),
            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6f, 0.5f);
        visitor.displayClientMessage(Component.translatable(
            "mindworks_dementia.tangle.copy.not_them"), true);
        Gathering gathering = GATHERINGS.get(region.slot());
        // 300 ticks is 15 seconds before another copy may stand.
        if (gathering != null) gathering.nextCopy = visitor.server.getTickCount() + REFILL;
    }

    /**
     * Whether a region's lost owner is hidden from a spectator inside that region: until the region is
     * remembered, only players who have found them see them.
     */
    public static boolean hidden(ServerPlayer lost, ServerPlayer spectator) {
        Level level = lost.level();
        // The lost always sees themselves, and players who have found them always see them.
        if (!Tangle.inTangle(level) || spectator == lost || TangleTogether.found(spectator))
            return false;
        TangleState.Region region = TangleState.of(lost.server).regionAt(lost.getX());
        return region != null && region.owner().equals(lost.getUUID())
            && Tangle.isIn(spectator, region) && !TangleQuest.remembered(region);
    }

    /** Makes the lost's entity tracker re-check whether the visitor should now see them. */
    static void reveal(ServerPlayer visitor, Entity lost) {
        // The tracker is null when the lost is not tracked, and then nothing is re-checked.
        Object tracker = ((ServerChunkLoadingManagerAccessor)
            ((ServerLevel) lost.level()).getChunkSource().chunkMap).mindworks$entityTrackers().get(lost.getId());
        if (tracker != null) ((EntityTrackerInvoker) tracker).mindworks$updateTrackedStatus(visitor);
    }

    /** Breaks the dummy apart and sends every visitor but the owner out of the region. */
    private static void wokeWithout(ServerLevel tangle, TangleState.Region region, Gathering gathering) {
        if (gathering.dummy != null && !gathering.dummy.isRemoved()) {
            LostCopy dummy = gathering.dummy;
            tangle.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GRAVEL.defaultBlockState()),
                dummy.getX(), dummy.getY() + 1.0, dummy.getZ(), 60, 0.3, 0.6, 0.3, 0.1);
            tangle.playSound(null, dummy.getX(), dummy.getY(), dummy.getZ(),
                SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 1.0f, 0.6f);
        }
        // Walks a snapshot, so visitors leaving the level during the loop cannot disturb it.
        for (ServerPlayer visitor : List.copyOf(tangle.players())) {
            // The owner stays in the region.
            if (Tangle.isIn(visitor, region) && !visitor.getUUID().equals(region.owner())) {
                Tangle.leave(visitor);
                visitor.displayClientMessage(Component.translatable(
                    "mindworks_dementia.tangle.woke_without", gathering.name), true);
            }
        }
    }

    /** Drops the region's gathering; a tick later its visitors are sent out and its figures removed. */
    static void forget(MinecraftServer server, TangleState.Region region) {
        // Removed at once so the next tick pass no longer sees this gathering.
        Gathering gathering = GATHERINGS.remove(region.slot());
        if (gathering == null) return;
        Tangle.later(server, 1, () -> {
            ServerLevel level = server.getLevel(MindworksDementia.TANGLE);
            if (level != null) wokeWithout(level, region, gathering);
            end(gathering);
        });
    }

    static void clear() { GATHERINGS.clear(); SPAWNS.clear(); }

    private static void end(Gathering gathering) {
        // The reference is kept; standDummy treats a removed dummy as absent.
        if (gathering.dummy != null) gathering.dummy.discard();
        gathering.copies.forEach(Entity::discard);
        gathering.copies.clear();
    }

    /** Stands the dummy six blocks south of the tower once the tower is built and that chunk is loaded. */
    private static void standDummy(ServerLevel tangle, TangleState.Region region,
                                   Gathering gathering) {
        // A living dummy is kept; a removed one is stood again on a later pass.
        if (gathering.dummy != null && !gathering.dummy.isRemoved()) return;
        BlockPos elsewhere = TangleTower.base(region, gathering.i, gathering.j).offset(0, 0, 6);
        // If the tower is not built or the chunk is not loaded, this is tried again on a later
        // pass.
        if (!gathering.square || !loaded(tangle, elsewhere)) return;
        gathering.dummy = spawn(tangle, region, elsewhere,
            tangle.getRandom().nextFloat() * 360.0f, DUMMY_PITCH, true);
    }

    /** Tries a few street spots around the lost and stands a copy on the first loaded, unseen one. */
    private static void standCopy(ServerLevel tangle, TangleState.Region region,
                                  Gathering gathering, ServerPlayer lost) {
        RandomSource random = tangle.getRandom();
        int cellI = TangleLayout.cellI(region.slot(), lost.getX());
        int cellJ = TangleLayout.cellJ(lost.getZ());
        // At most eight tries. If all of them fail, no copy is stood this time.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // nextInt(5) gives a radius of 2 to 6 cells from the lost's cell.
            int radius = COPY_MIN_CELLS + random.nextInt(COPY_MAX_CELLS - COPY_MIN_CELLS + 1);
            int I = cellI + (int) Math.round(Math.cos(angle) * radius);
            int J = cellJ + (int) Math.round(Math.sin(angle) * radius);
            // A shift of -6 to 6 blocks. Each axis takes it on its own coin flip, so the spot
            // moves along x, z, both or neither.
            int along = random.nextInt(13) - 6;
            BlockPos spot = Tangle.streetCorner(region, I, J).offset(
                random.nextBoolean() ? along : 0, 0, random.nextBoolean() ? 0 : along);
            // Spots in unloaded chunks or within 20 blocks of any player are skipped.
            if (!loaded(tangle, spot) || seen(tangle, spot)) continue;
            gathering.copies.add(spawn(tangle, region, spot, random.nextFloat() * 360.0f, 0.0f, false));
            return;
        }
    }

    private static LostCopy spawn(ServerLevel tangle, TangleState.Region region,
                                  BlockPos pos, float yaw, float pitch, boolean dummy) {
        LostCopy copy = MindworksDementia.LOST_COPY.create(tangle);
        copy.setOwner(region.owner(), dummy);
        copy.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, pitch);
        // Head and body follow the yaw too, so each faces its own way.
        copy.setYHeadRot(yaw);
        copy.setYBodyRot(yaw);
        tangle.addFreshEntity(copy);
        return copy;
    }

    /** Whether the chunk holding pos is loaded. */
    private static boolean loaded(ServerLevel tangle, BlockPos pos) {
        // Shifting by 4 gives the chunk coordinate and rounds down for negatives: x = -1 lies in
        // chunk -1.
        return tangle.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static boolean seen(ServerLevel tangle, BlockPos pos) {
        // Compares squared distances (400 for 20 blocks) and counts every player in the level, the
        // lost included.
        return tangle.players().stream().anyMatch(p -> p.distanceToSqr(pos.getCenter()) < UNSEEN * UNSEEN);
    }
}
