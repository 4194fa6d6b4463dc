package dev.qualeza.mindworks.dementia.tangle;

import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * THE MARK ON THE HORIZON — a single tower of stone brick and glass standing
 * at a cell's centre, a blackstone roof over it, a lightning rod on its spire,
 * lanterns hanging inside.
 *
 * Built towers register in {@link #TOWERS} by slot with the blocks they placed.
 * {@link #stain} colours one quarter of the glass band, {@link #tick} masks the
 * tower as air for players who shouldn't see it, and {@link #show} reveals it
 * to one player again.
 */
final class TangleTower {
    private TangleTower() {}

    /** The tower's wall radius. */
    static final int RADIUS = 3;
    private static final int SHAFT = 11;          // top of the walls
    private static final int DOOR_HEIGHT = 4;     // height of the doorway
    private static final int BUTTRESS = 6;        // corner posts carry to here
    private static final int LANTERN_FROM = 12;   // the glass band's lowest row
    private static final int LANTERN_TO = 15;     // ... and its highest
    /** Height above the base of the glass band, where a stain sounds. */
    static final int FIRE_HEIGHT = 13;
    private static final int PLAZA = 12;          // paved square's half-size
    private static final int FOUNDATION = 10;     // solid below the floor, into the earth
    private static final int CLEAR_UP = 64;       // cut the grove's foliage this far above
    private static final float STUB_CHANCE = 0.35F;

    /**
     * Clients get the change, but neighbours get no block updates or shape updates, so nothing
     * placed here reshapes or pops off the blocks around it.
     */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private static final BlockState WALL = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState MOSSY = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    private static final BlockState CRACKED = Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
    private static final BlockState PILLAR = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
    private static final BlockState FLOOR = Blocks.POLISHED_ANDESITE.defaultBlockState();
    /** Fills below the surface layer. */
    private static final BlockState GROUND = Blocks.PACKED_MUD.defaultBlockState();
    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState HEARTH = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
    private static final BlockState ROOF = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState GLASS = Blocks.GLASS.defaultBlockState();

    /** Masking cadence: every 40 ticks (~2s). */
    private static final int MASK_EVERY = 40;
    /** How close a player must be before we spend sends on them, in blocks. */
    private static final double MASK_NEAR = 128.0;

    /** slot → the tower's blocks, registered on build; cleared on tear-down. */
    private static final Map<Integer, List<BlockPos>> TOWERS = new HashMap<>();

    /**
     * Dropping a record leaves the blocks in the world and only ends their masking.
     */
    static void clear() {
        TOWERS.clear();
    }

    static void forget(int slot) {
        TOWERS.remove(slot);
    }

    /** Where a cell's tower stands - ground level dead centre of the cell. */
    static BlockPos base(TangleState.Region region, int i, int j) {
        BlockPos c = TangleLayout.cellCenter(region.slot(), region.seed(), i, j);
        // The base height is fixed at y 64, whatever height cellCenter gives.
        return new BlockPos(c.getX(), 64, c.getZ());
    }

    /**
     * Clear the cell's square, set the tower down at its centre, and remember
     * where its blocks went.
     */
    static void build(ServerLevel tangle, TangleState.Region region, int i, int j) {
        clearSquare(tangle, region, i, j);
        BlockPos base = base(region, i, j);
        List<BlockPos> placed = new ArrayList<>();
        // Seeded per cell, so rebuilding a cell weathers it the same way. The two nextFloat draws
        // below are part of that sequence, so adding or removing a draw changes every later block.
        RandomSource rnd = RandomSource.create(region.seed() ^ TangleLayout.key(i, j));

        for (int dx = -PLAZA; dx <= PLAZA; dx++) {
            for (int dz = -PLAZA; dz <= PLAZA; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                if (r > PLAZA + 0.5) {
                    continue;
                }
                boolean cross = Math.min(Math.abs(dx), Math.abs(dz)) <= 1;
                // A shaft down into the earth, filled until it meets something
                // solid (a barrier is not rock; go through it).
                for (int y = -1; y >= -FOUNDATION; y--) {
                    BlockPos p = base.offset(dx, y, dz);
                    BlockState below = tangle.getBlockState(p);
                    // The top row at y = -1 is always laid. Deeper rows stop at the first block
                    // with collision, and barriers don't count.
                    if (y < -1 && !below.is(Blocks.BARRIER)
                            && !below.getCollisionShape(tangle, p).isEmpty()) {
                        break; // solid underground; go no deeper
                    }
                    // Only the tower's footprint (r under 3.9) is recorded. The plaza floor, grass
                    // and fill are set directly, so the mask never hides them.
                    if (y == -1 && r < 3.9) {
                        put(tangle, placed, p, dx == 0 && dz == 0 ? HEARTH : FLOOR);
                    } else {
                        tangle.setBlock(p, y < -1 ? GROUND : (cross && r < PLAZA - 1 ? FLOOR : GRASS), FLAGS);
                    }
                }
                // The place is sky above it: clear the grove out (leaves, logs,
                // tall grass, flowers) so the TOWER is what stands here.
                for (int y = 0; y <= CLEAR_UP; y++) {
                    BlockPos p = base.offset(dx, y, dz);
                    if (!tangle.getBlockState(p).isAir()) {
                        tangle.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
                    }
                }
                // Off the wall ring: the upper floor and the roof.
                if (r < 2.9 || r >= 3.9) {
                    if (r < 4.4) {
                        put(tangle, placed, base.offset(dx, SHAFT, dz), FLOOR);
                    }
                    if (r < 3.6) {
                        put(tangle, placed, base.offset(dx, SHAFT + 5, dz), ROOF);
                    }
                    if (r < 2.1) {
                        put(tangle, placed, base.offset(dx, SHAFT + 6, dz), ROOF);
                    }
                    continue;
                }
                // The wall ring at r≈3: a doorway, slits of glass above it,
                // moss and cracks weathering it.
                boolean door = Math.min(Math.abs(dx), Math.abs(dz)) <= 1;
                for (int y = 0; y <= SHAFT; y++) {
                    if (door && y < DOOR_HEIGHT) {
                        continue;
                    }
                    BlockState wall;
                    if (y >= 6 && y <= 8 && door) {
                        wall = GLASS;           // the slits above the doorway
                    } else {
                        wall = rnd.nextFloat() < 0.15F ? MOSSY
                                : rnd.nextFloat() < 0.1F ? CRACKED : WALL;
                    }
                    put(tangle, placed, base.offset(dx, y, dz), wall);
                }
                // A glass band up around level 12; a chiseled post on each axis.
                boolean post = dx == 0 || dz == 0;
                for (int y = LANTERN_FROM; y <= LANTERN_TO; y++) {
                    put(tangle, placed, base.offset(dx, y, dz), post ? PILLAR : GLASS);
                }
                put(tangle, placed, base.offset(dx, SHAFT + 5, dz), ROOF);
            }
        }

        details(tangle, placed, base);
        TOWERS.put(region.slot(), placed);
    }

    /** A pinnacle of sorts: posts and lanterns at the corners, a lightning rod on top. */
    private static void details(ServerLevel tangle, List<BlockPos> placed, BlockPos base) {
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                // The corner posts at (±3,±3) fall outside the wall ring, so they are built here
                // rather than in build.
                for (int y = 0; y < BUTTRESS; y++) {
                    put(tangle, placed, base.offset(sx * 3, y, sz * 3), y == BUTTRESS - 1 ? PILLAR : WALL);
                }
                for (int y = 0; y < 3; y++) {
                    put(tangle, placed, base.offset(sx * 4, y, sz * 4), MOSSY);
                }
                // Each corner lantern sits at y 10 under the upper floor block at (±3, 11, ±3),
                // which gives it something to hang from.
                put(tangle, placed, base.offset(sx * 3, SHAFT - 1, sz * 3),
                        Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                put(tangle, placed, base.offset(dx, SHAFT + 7, dz), ROOF);
            }
        }
        put(tangle, placed, base.offset(0, SHAFT + 8, 0), PILLAR);
        put(tangle, placed, base.offset(0, SHAFT + 9, 0), Blocks.LIGHTNING_ROD.defaultBlockState());
    }

    /**
     * GRIEF, LEARNED: one quarter of the glass band stains to the given glass,
     * one pane after another, two ticks apart, and a chime sounds at band height.
     * {@code quarter}: 0 se · 1 sw · 2 ne · 3 nw (base-relative).
     */
    static void stain(ServerLevel tangle, BlockPos base, int quarter, BlockState glass) {
        List<BlockPos> windows = new ArrayList<>();
        for (int dx = -(RADIUS + 1); dx <= RADIUS + 1; dx++) {
            for (int dz = -(RADIUS + 1); dz <= RADIUS + 1; dz++) {
                // Zero counts as non-negative, so the axis columns belong to quarters 0 and 2.
                // Those columns are posts, not glass.
                int q = (dx >= 0 ? 0 : 1) + (dz >= 0 ? 0 : 2);
                if (q != quarter) {
                    continue;
                }
                for (int y = LANTERN_FROM; y <= LANTERN_TO; y++) {
                    BlockPos p = base.offset(dx, y, dz);
                    // Only plain glass is collected, so panes already stained are skipped. Each
                    // quarter holds 4 glass columns × 4 rows = 16 panes, and the last one changes
                    // 30 ticks after the first.
                    if (tangle.getBlockState(p).is(Blocks.GLASS)) {
                        windows.add(p);
                    }
                }
            }
        }
        for (int n = 0; n < windows.size(); n++) {
            BlockPos p = windows.get(n);
            Tangle.later(tangle.getServer(), n * 2, () -> tangle.setBlock(p, glass, FLAGS));
        }
        tangle.playSound(null, base.above(FIRE_HEIGHT), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 1.2F, 0.6F + 0.15F * quarter);
    }

    /**
     * The mask: every ~2s, a tower's blocks are re-sent as air to each nearby
     * player in its region who owns it or does not see towers yet.
     */
    static void tick(MinecraftServer server, TangleState state) {
        if (server.getTickCount() % MASK_EVERY != 0) {
            return;
        }
        for (Map.Entry<Integer, List<BlockPos>> tower : TOWERS.entrySet()) {
            List<BlockPos> gone = tower.getValue();
            // An empty list is skipped, which also keeps get(0) below from failing.
            if (gone.isEmpty()) {
                continue;
            }
            // The region is found from the first recorded block's x, and the nearness check below
            // measures from that same block rather than from the centre.
            TangleState.Region region = state.regionAt(gone.get(0).getX());
            ServerLevel tangle = server.getLevel(MindworksDementia.TANGLE);
            if (region == null || tangle == null) {
                continue;
            }
            BlockState nothing = Blocks.AIR.defaultBlockState();
            for (ServerPlayer player : tangle.players()) {
                // The owner is masked whatever seesTower says.
                boolean hidden = player.getUUID().equals(region.owner()) || !TangleQuest.seesTower(player);
                if (!hidden || !Tangle.isIn(player, region) || !player.blockPosition().closerThan(gone.get(0), MASK_NEAR)) {
                    continue;
                }
                for (BlockPos p : gone) {
                    // These packets change only what the client sees. A chunk resend shows the
                    // real blocks again, which is why this repeats every cycle.
                    player.connection.send(new ClientboundBlockUpdatePacket(p, nothing), null);
                }
            }
        }
    }

    /** Re-sends a region's tower blocks, as they really stand, to one player. */
    static void show(ServerPlayer friend, TangleState.Region region) {
        List<BlockPos> gone = TOWERS.get(region.slot());
        if (gone == null) {
            return;
        }
        ServerLevel tangle = friend.serverLevel();
        for (BlockPos p : gone) {
            // This packet reads the block as it stands now, stained panes included. The next mask
            // cycle hides it again while the player still counts as hidden.
            friend.connection.send(new ClientboundBlockUpdatePacket(tangle, p), null);
        }
    }

    private static void put(ServerLevel tangle, List<BlockPos> placed, BlockPos p, BlockState state) {
        tangle.setBlock(p, state, FLAGS);
        placed.add(p.immutable());
    }

    /**
     * Clear the air above a cell's square — 17×17 from its corner — so the
     * tower stands in the open rather than inside an oak. Along the edges some
     * columns keep a stub of one to three blocks.
     */
    private static void clearSquare(ServerLevel tangle, TangleState.Region region, int i, int j) {
        BlockPos corner = TangleLayout.corner(region.slot(), region.seed(), i, j);
        // The multiply binds before the XOR, so this is seed ^ (key * 31), a different stream from
        // the one build uses for the same cell.
        RandomSource rnd = RandomSource.create(region.seed() ^ TangleLayout.key(i, j) * 31L);
        // Bounds are inclusive: 0..16 is 17 columns, and y 64..93 is 30 rows.
        int size = 16;
        int ceiling = 93;
        for (int x = 0; x <= size; x++) {
            for (int z = 0; z <= size; z++) {
                boolean edge = x == 0 || z == 0 || x == size || z == size;
                // Only edge columns draw from rnd, and nextInt only after the chance passes, so
                // the stubs are reproducible only while that draw order holds.
                int stub = edge && rnd.nextFloat() < STUB_CHANCE ? 1 + rnd.nextInt(3) : 0;
                for (int y = 64 + stub; y <= ceiling; y++) {
                    BlockPos p = new BlockPos(corner.getX() + x, y, corner.getZ() + z);
                    if (!tangle.getBlockState(p).isAir()) {
                        tangle.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
                    }
                }
            }
        }
    }
}
