/*
 * Extends the flat generator so that, after normal decoration, each chunk lying wholly inside one
 * Tangle region is reshaped. breakGround makes one seeded roll per chunk to hollow, raise, refloor
 * or cover it; then every cell whose house or lost object could reach the chunk gets lostThing
 * and, for solid variants, a copy of the house through HouseBuilder. Each random choice is seeded
 * from the region seed and the chunk or cell, and each write is clipped to the current chunk, so
 * chunks generated separately agree. Door, bed and floor states are read from the house template
 * once and cached.
 */
package dev.qualeza.mindworks.dementia.tangle;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

import org.jetbrains.annotations.Nullable;

/**
 * A flat world with the Tangle laid over it: void holes, raised
 * ground, hanging ground, lost doors and beds, and houses.
 * Everything is derived from the region seed and the chunk or cell,
 * so every chunk built independently agrees on what is there.
 */
public final class TangleChunkGenerator extends FlatLevelSource {
    /**
     * Serializes only the flat settings; the Tangle layout is read from TangleState.current() each
     * time a chunk is decorated.
     */
    public static final MapCodec<TangleChunkGenerator> CODEC =
        FlatLevelGeneratorSettings.CODEC.fieldOf("settings")
            .xmap(TangleChunkGenerator::new, FlatLevelSource::settings);

    /**
     * Every write notifies clients and treats neighbour shapes as known, so placements do not set
     * off neighbour shape updates during generation.
     */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
    /**
     * Blocks of margin on each side when listing cells for a chunk, so a house anchored in a
     * neighbouring cell whose room crosses into this chunk is still visited.
     */
    private static final int REACH = 12;
    /**
     * Chunk-roll thresholds read as cumulative bands: below VOID a hole, below LIFTED raised
     * ground, below WRONG_GROUND house flooring, below HANGING a hanging sheet; at or above
     * HANGING the chunk is left as superflat made it.
     */
    private static final float VOID = 0.12f;
    private static final float LIFTED = 0.17f;
    private static final float WRONG_GROUND = 0.23f;
    private static final float HANGING = 0.26f;
    /**
     * Chance per emptied column of one stray dirt or grass block left floating in the hole.
     */
    private static final float CRUMB = 0.05f;
    private static final float LOST_THING = 0.20f;
    /**
     * Radius in blocks around the origin cell and the arrival cell inside which breakGround leaves
     * chunks alone.
     */
    private static final int SAFE = 48;
    /**
     * Cell indices of the arrival cell; breakGround adds 0.5 to each so near() measures from half
     * a cell further along both axes.
     */
    private static final int ARRIVE_I = 7;
    private static final int ARRIVE_J = 3;

    /** Door, bed and floor block scanned once per house. */
    private record Things(@Nullable BlockState door, @Nullable BlockState bed, BlockState floor) {}
    /**
     * Weak keys let an entry go once its template is no longer referenced; the map itself is not
     * thread-safe, so things() locks it.
     */
    private static final Map<HouseTemplate, Things> THINGS = new WeakHashMap<>();

    public TangleChunkGenerator(FlatLevelGeneratorSettings config) {
        super(config);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel world, ChunkAccess chunk, StructureManager structures) {
        super.applyBiomeDecoration(world, chunk, structures);

        // With no current state there is nothing to lay over the flat world, and the chunk stays
        // plain superflat.
        TangleState state = TangleState.current();
        ChunkPos pos = chunk.getPos();
        TangleState.Region region = state == null ? null : state.regionAt(pos.getMinBlockX());

        // Only chunks lying wholly inside one region are reshaped
        if (region == null || !region.inChunks() || region != state.regionAt(pos.getMaxBlockX())) {
            return;
        }

        // X offset of the region; lostThing and near() place cell i at base + i * CELL along X,
        // with no region offset along Z.
        double base = region.slot() * TangleLayout.REGION;

        // Ground is reshaped first, so the house and lost-object blocks written afterwards
        // overwrite it rather than being overwritten.
        breakGround(world, chunk, region, base);

        // Houses come to this chunk from the cells overlapping it;
        // the REACH margin catches houses anchored outside this
        // chunk whose room pokes across the border.
        int iMin = (int) Math.floor((pos.getMinBlockX() - base - REACH) / TangleLayout.CELL);
        int iMax = (int) Math.ceil((pos.getMaxBlockX() - base + REACH) / TangleLayout.CELL);
        // floorDiv: negative coordinates must round down
        int jMin = Math.floorDiv(pos.getMinBlockZ() - REACH, 24);
        int jMax = Math.floorDiv(pos.getMaxBlockZ() + REACH, 24) + 1;
        for (int i = iMin; i <= iMax; i++) {
            for (int j = jMin; j <= jMax; j++) {
                lostThing(world, pos, region, base, i, j);
                // Seeded by region seed and cell only, so every chunk that visits the same cell
                // sees the same variant.
                HouseBuilder.Variant variant = HouseBuilder.Variant.forCell(region.seed(), i, j);
                if (!variant.solid()) continue;

                HouseBuilder.forEachBlock(region.house(),
                    TangleLayout.corner(region.slot(), region.seed(), i, j), variant, (at, block, layer, lift) -> {
                        // Each visiting chunk writes only the house blocks inside itself; the rest
                        // of the house is written when the chunks it crosses are decorated.
                        if ((at.getX() >> 4) == pos.x && (at.getZ() >> 4) == pos.z) {
                            world.setBlock(at, block, FLAGS);
                        }
                    });
            }
        }
    }

    /** Replace what superflat gave this chunk with hanging ground,
     * voids, raised ground or house flooring, chosen by one roll per
     * (seed, chunk). Columns under houses are left alone, and chunks
     * near the origin and arrival cells are never touched. */
    private void breakGround(WorldGenLevel world, ChunkAccess chunk, TangleState.Region region, double base) {
        ChunkPos pos = chunk.getPos();
        // The roll and every later draw repeat whenever this chunk is generated; draws are taken
        // in loop order, so reordering the loops or adding draws changes the terrain for existing
        // seeds.
        RandomSource random = RandomSource.create(region.seed() ^ (pos.toLong() * 2685821657736338717L));
        float roll = random.nextFloat();
        if (roll >= HANGING || near(pos, base, 0, 0) || near(pos, base, ARRIVE_I + 0.5, ARRIVE_J + 0.5)) return;

        int ground = HouseBuilder.GROUND;
        // roll < HANGING already holds after the early return, so this picks the band from
        // WRONG_GROUND up; e.g. a roll of 0.25 hangs a sheet, while 0.20 falls through to
        // flooring.
        if (roll < HANGING && roll >= WRONG_GROUND) {
            // An upside-down sheet of ground hangs over this chunk:
            // grass underneath, dirt on top
            int y = ground + 30 + random.nextInt(30);
            for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
                for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                    world.setBlock(new BlockPos(x, y, z), Blocks.GRASS_BLOCK.defaultBlockState(), FLAGS);
                    world.setBlock(new BlockPos(x, y + 1, z), Blocks.DIRT.defaultBlockState(), FLAGS);
                    // About two columns in three get a third layer.
                    if (random.nextInt(3) > 0) {
                        world.setBlock(new BlockPos(x, y + 2, z), Blocks.DIRT.defaultBlockState(), FLAGS);
                    }
                }
            }
            return;
        }

        // Drawn in every remaining band, so the draw order after it does not depend on the band;
        // only raised ground uses it, giving 1 to 4 dirt blocks topped with grass.
        int lift = 1 + random.nextInt(4);
        BlockState floor = things(region.house()).floor();
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                // House columns and their margin are skipped in every band, and skipped columns
                // make no random draws.
                if (underHouse(region, base, x, z)) continue;
                // A column is hollowed only when its distance to the nearest chunk edge is at
                // least ragged(x, z); with ragged 2, the columns 0 and 1 blocks from the edge
                // stay, which gives the rim its uneven shape.
                if (roll < VOID) {
                    // A hole with ragged edges
                    if (Math.min(Math.min(x - pos.getMinBlockX(), pos.getMaxBlockX() - x),
                            Math.min(z - pos.getMinBlockZ(), pos.getMaxBlockZ() - z)) < ragged(x, z)) continue;
                    // Clears from the build floor up to just below ground level.
                    for (int y = world.getMinBuildHeight(); y < ground; y++) {
                        world.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), FLAGS);
                    }
                    // An invisible floor over the emptied column
                    world.setBlock(new BlockPos(x, ground, z), Blocks.BARRIER.defaultBlockState(), FLAGS);
                    if (random.nextFloat() < CRUMB) {
                        // Placed 2 to 25 blocks below ground, inside the emptied column.
                        BlockPos crumb = new BlockPos(x, ground - 2 - random.nextInt(24), z);
                        world.setBlock(crumb, random.nextBoolean() ? Blocks.DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState(), FLAGS);
                    }
                } else if (roll < LIFTED) {
                    for (int y = ground; y < ground + lift; y++) {
                        world.setBlock(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), FLAGS);
                    }
                    world.setBlock(new BlockPos(x, ground + lift, z), Blocks.GRASS_BLOCK.defaultBlockState(), FLAGS);
                } else {
                    // Flooring band: only the top ground block is swapped for the house's floor
                    // state.
                    world.setBlock(new BlockPos(x, ground, z), floor, FLAGS);
                }
            }
        }
    }

    /**
     * Keeps the top two bits of a mixed hash of x and z, which is why the result cannot exceed 3;
     * it depends on the column alone, not on which chunk is being built.
     */
    private static int ragged(int x, int z) {
        // 0..3 blocks of edge ragged-ness, stable per column
        long h = (x * -7046029254386353131L) ^ (z * -4417276706812531889L);
        h ^= h >>> 29;
        return (int) ((h * -7723592293110705685L) >>> 62);
    }

    /**
     * Distance from the cell point (base + i * CELL, j * CELL) to the nearest block of the chunk,
     * zero when the point lies inside it, compared squared against SAFE; a point at x 100 against
     * a chunk spanning x 0..15 on the same Z gives dx 85, beyond 48, so not near.
     */
    private static boolean near(ChunkPos pos, double base, double i, double j) {
        double x = base + i * TangleLayout.CELL;
        double z = j * TangleLayout.CELL;
        double dx = Math.max(0, Math.max(pos.getMinBlockX() - x, x - pos.getMaxBlockX()));
        double dz = Math.max(0, Math.max(pos.getMinBlockZ() - z, z - pos.getMaxBlockZ()));
        return dx * dx + dz * dz < SAFE * SAFE;
    }

    /** True when the house of a non-empty nearby cell, plus a
     * one-block margin, covers this column. */
    private static boolean underHouse(TangleState.Region region, double base, int x, int z) {
        // Rounds to the nearest cell index, then checks that cell and its eight neighbours, since
        // a footprint need not sit in the cell the column rounds to.
        int ci = (int) Math.round((x - base) / TangleLayout.CELL);
        int cj = Math.round(z / (float) TangleLayout.CELL);
        for (int i = ci - 1; i <= ci + 1; i++) {
            for (int j = cj - 1; j <= cj + 1; j++) {
                HouseBuilder.Variant variant = HouseBuilder.Variant.forCell(region.seed(), i, j);
                BlockPos corner = TangleLayout.corner(region.slot(), region.seed(), i, j);
                // The protected span runs from corner - 1 to corner + 17 on both axes, 19 columns
                // each way.
                if (!variant.empty()
                        && x >= corner.getX() - 1 && x <= corner.getX() + 17
                        && z >= corner.getZ() - 1 && z <= corner.getZ() + 17) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Some cells get a single lost door or bed from the house,
     * set down at the cell's center facing a random direction. */
    private static void lostThing(WorldGenLevel world, ChunkPos chunk, TangleState.Region region,
                                  double base, int i, int j) {
        // Seeded from region seed and cell key only, so each chunk that visits cell (i, j) makes
        // the same draws and writes its share of the same object.
        RandomSource random = RandomSource.create(
            region.seed() ^ (TangleLayout.key(i, j) * -7046029254386353131L) ^ 0x10571L);
        // About one cell in five gets an object.
        if (random.nextFloat() >= LOST_THING) return;
        // The cells around the origin stay clear
        if (Math.abs(i) <= 1 && Math.abs(j) <= 1) return;

        int half = TangleLayout.CELL / 2;
        // Cell centre along X and Z, at a fixed height of 64.
        BlockPos at = new BlockPos((int) base + i * TangleLayout.CELL + half, 64, j * TangleLayout.CELL + half);
        Direction facing = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        Things things = things(region.house());
        // Falls back to the bed when the coin picks a door but the template has none; with
        // neither, nothing is placed.
        if (random.nextBoolean() && things.door() != null) {
            // The upper half goes straight above in the same column, so checking the lower half's
            // chunk covers both.
            if (in(chunk, at)) {
                BlockState door = things.door().setValue(DoorBlock.FACING, facing);
                world.setBlock(at, door, FLAGS);
                world.setBlock(at.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), FLAGS);
            }
        } else if (things.bed() != null) {
            // The head sits one block ahead along the facing; both halves are written only when
            // both fall in this chunk.
            BlockPos head = at.relative(facing);
            if (in(chunk, at) && in(chunk, head)) {
                BlockState foot = things.bed().setValue(BedBlock.FACING, facing);
                world.setBlock(at, foot, FLAGS);
                world.setBlock(head, foot.setValue(BedBlock.PART, BedPart.HEAD), FLAGS);
            }
        }
    }

    /**
     * Same chunk test as the house placement: shifting block coordinates right by 4 gives chunk
     * coordinates, rounding down for negatives.
     */
    private static boolean in(ChunkPos chunk, BlockPos pos) {
        return (pos.getX() >> 4) == chunk.x && (pos.getZ() >> 4) == chunk.z;
    }

    private static Things things(HouseTemplate house) {
        // Chunks may be decorated on several threads; holding the lock also stops find running
        // twice at once for one template.
        synchronized (THINGS) {
            return THINGS.computeIfAbsent(house, TangleChunkGenerator::find);
        }
    }

    /**
     * Scans every layer in y, z, x order: the first lower door half found is kept closed, the
     * first bed foot kept unoccupied, and at layer FLOOR each solid, non-dirt state is counted.
     */
    private static Things find(HouseTemplate house) {
        BlockState door = null;
        BlockState bed = null;
        // Floor: the most common solid non-dirt block at layer 3,
        // oak planks when there is none
        BlockState floor = Blocks.OAK_PLANKS.defaultBlockState();
        int floorCount = 0;
        Map<BlockState, Integer> floors = new HashMap<>();
        for (int y = 0; y < HouseTemplate.HEIGHT; y++) {
            for (int z = 0; z < HouseTemplate.SIZE; z++) {
                for (int x = 0; x < HouseTemplate.SIZE; x++) {
                    BlockState state = house.get(x, y, z);
                    if (door == null && state.getBlock() instanceof DoorBlock
                            && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                        door = state.setValue(DoorBlock.OPEN, false);
                    } else if (bed == null && state.getBlock() instanceof BedBlock
                            && state.getValue(BedBlock.PART) == BedPart.FOOT) {
                        bed = state.setValue(BlockStateProperties.OCCUPIED, false);
                    } else if (y == HouseTemplate.FLOOR && !state.is(BlockTags.DIRT)
                            && state.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
                        int count = floors.merge(state, 1, Integer::sum);
                        // Strict comparison: on a tie the state that reached the count first
                        // stays, e.g. planks reaching 3 before stone reaches 3 keeps planks until
                        // stone reaches 4.
                        if (count > floorCount) {
                            floorCount = count;
                            floor = state;
                        }
                    }
                }
            }
        }
        return new Things(door, bed, floor);
    }
}
