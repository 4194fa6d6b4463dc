/*
 * Holds a fixed 17×15×17 grid of block states in one flat array. The grid is filled in one of
 * three ways: capture copies and cleans the world around a bed, cottage builds a stock house, and
 * fromNbt rebuilds a saved grid. Rows below FLOOR are ground, and the bed head is stored relative
 * to the grid's low corner. isHouse judges a filled grid by its built blocks, its roof and its
 * walls. toNbt and fromNbt round-trip the grid through a palette of block states.
 */
package dev.qualeza.mindworks.dementia.tangle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * A 17×15×17 snapshot of the blocks around a bed, with liquids, fire and portals removed,
 * waterlogging cleared and persistent blocks pinned.
 */
public final class HouseTemplate {
    /**
     * Half-width of the grid: a bed head captured at the centre has RADIUS cells on each
     * horizontal side, giving SIZE = 17.
     */
    public static final int RADIUS = 8;
    public static final int SIZE = RADIUS * 2 + 1;
    /**
     * Row FLOOR is the floor the bed stands on, and isHouse counts only the rows above it.
     */
    public static final int FLOOR = 3; // rows below this are ground
    public static final int HEIGHT = 15;
    /**
     * The fewest built blocks isHouse needs in rows FLOOR+1 through HEIGHT-1.
     */
    public static final int MIN_BLOCKS = 64;

    /**
     * x varies fastest, then z, then y, which is the order every loop here walks; 17*15*17 = 4335
     * cells.
     */
    private final BlockState[] states = new BlockState[SIZE * HEIGHT * SIZE];
    private BlockPos bed; // bed head, template-relative

    private HouseTemplate() {
    }

    public BlockState get(int x, int y, int z) {
        // Example: (x=1, y=2, z=3) maps to (2*17+3)*17+1 = 630; callers keep x and z in 0..16 and
        // y in 0..14.
        return states[(y * SIZE + z) * SIZE + x];
    }

    private void set(int x, int y, int z, BlockState state) {
        states[(y * SIZE + z) * SIZE + x] = state;
    }

    public BlockPos bed() {
        return bed;
    }

    /** Enough built blocks above the floor, a roof over the bed and walls on at least three sides. */
    public boolean isHouse() {
        // Counts cells that are neither air nor replaceable, starting one row above the floor, so
        // ground and floor blocks never count toward MIN_BLOCKS.
        int blocks = 0;
        for (int y = FLOOR + 1; y < HEIGHT; y++)
            for (int z = 0; z < SIZE; z++)
                for (int x = 0; x < SIZE; x++)
                    if (built(x, y, z)) blocks++;
        if (blocks < MIN_BLOCKS) return false;

        // Roof: any built cell anywhere in the column straight above the bed head.
        boolean roof = false;
        for (int y = bed.getY() + 1; y < HEIGHT && !roof; y++)
            roof = built(bed.getX(), y, bed.getZ());
        // Walls: walks outward from the bed in each of the four horizontal directions, one row
        // above the bed, and counts a direction at its first built cell; stepping off the grid
        // leaves that direction uncounted.
        int walls = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL)
            for (int step = 1; step <= RADIUS; step++) {
                int x = bed.getX() + dir.getStepX() * step;
                int z = bed.getZ() + dir.getStepZ() * step;
                if (x < 0 || x >= SIZE || z < 0 || z >= SIZE) break;
                if (built(x, bed.getY() + 1, z)) { walls++; break; }
            }
        return roof && walls >= 3;
    }

    private boolean built(int x, int y, int z) {
        BlockState s = get(x, y, z);
        // Blocks that canBeReplaced reports as replaceable count as empty, just like air.
        return !s.isAir() && !s.canBeReplaced();
    }

    /**
     * Crops a template out of the world around the bed at {@code bedPos}. Sampled and
     * canonicalised immediately, so the source house can be destroyed during the same tick.
     */
    public static HouseTemplate capture(ServerLevel world, BlockPos bedPos) {
        HouseTemplate t = new HouseTemplate();
        BlockState bedState = world.getBlockState(bedPos);
        // A foot part steps once along FACING, which points from foot to head, so the stored bed
        // is always the head; bedPos must hold a bed, because the PART and FACING lookups need
        // those properties.
        BlockPos head = bedState.getValue(BedBlock.PART) == BedPart.HEAD
                ? bedPos
                : bedPos.relative(bedState.getValue(HorizontalDirectionalBlock.FACING));
        // Shifting down FLOOR+1 = 4 puts the bed head at template (8, 4, 8): rows 0-2 are ground
        // and row 3 is the floor under the bed.
        BlockPos origin = head.offset(-RADIUS, -FLOOR - 1, -RADIUS);
        for (int y = 0; y < HEIGHT; y++)
            for (int z = 0; z < SIZE; z++)
                for (int x = 0; x < SIZE; x++)
                    t.set(x, y, z, clean(world.getBlockState(origin.offset(x, y, z))));
        // Always (RADIUS, FLOOR+1, RADIUS), given the origin above.
        t.bed = head.subtract(origin);
        return t;
    }

    private static BlockState clean(BlockState s) {
        // Liquids, fire and nether portals become air, and waterlogging is turned off. PERSISTENT
        // is forced on so that leaves placed away from logs don't decay.
        if (s.getBlock() instanceof LiquidBlock || s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE)
                || s.is(Blocks.NETHER_PORTAL)) return Blocks.AIR.defaultBlockState();
        if (s.hasProperty(BlockStateProperties.WATERLOGGED))
            s = s.setValue(BlockStateProperties.WATERLOGGED, false);
        if (s.hasProperty(BlockStateProperties.PERSISTENT))
            s = s.setValue(BlockStateProperties.PERSISTENT, true);
        return s;
    }

    /** A built-in oak and cobblestone cottage with a bed, on a dirt and grass base. */
    public static HouseTemplate cottage() {
        HouseTemplate t = new HouseTemplate();
        BlockState air = Blocks.AIR.defaultBlockState();
        // The footprint runs from 4 to 12 on x and z, a 9×9 box centred on 8; the walls fill rows
        // 4 to 7 and the slab roof sits on row 8.
        final int min = 4;
        final int max = RADIUS + RADIUS / 2;
        final int roof = FLOOR + 4;
        for (int y = 0; y < HEIGHT; y++)
            for (int z = 0; z < SIZE; z++)
                for (int x = 0; x < SIZE; x++)
                    t.set(x, y, z, y < FLOOR ? Blocks.DIRT.defaultBlockState()
                            : y == FLOOR ? Blocks.GRASS_BLOCK.defaultBlockState() : air);
        // Corners get upright logs, and wall rows 4-6 get cobblestone with a pane at row 5 in the
        // middle of each side. Row 7 gets logs lying along the wall, and interior cells above the
        // planks stay air.
        for (int z = min; z <= max; z++)
            for (int x = min; x <= max; x++) {
                boolean edgeX = x == min || x == max;
                boolean edgeZ = z == min || z == max;
                t.set(x, FLOOR, z, Blocks.OAK_PLANKS.defaultBlockState());
                t.set(x, roof + 1, z, Blocks.OAK_SLAB.defaultBlockState());
                for (int y = FLOOR + 1; y <= roof; y++) {
                    if (edgeX && edgeZ)
                        t.set(x, y, z, Blocks.OAK_LOG.defaultBlockState());
                    else if (edgeX || edgeZ) {
                        // A wall on an x edge runs along z, so its middle is z == 8 and its pane
                        // joins north and south; walls on z edges join east and west.
                        boolean window = y == FLOOR + 2 && (edgeX ? z : x) == RADIUS;
                        t.set(x, y, z, window
                                ? Blocks.GLASS_PANE.defaultBlockState()
                                .setValue(edgeX ? IronBarsBlock.NORTH : IronBarsBlock.EAST, true)
                                .setValue(edgeX ? IronBarsBlock.SOUTH : IronBarsBlock.WEST, true)
                                : y == roof
                                ? Blocks.OAK_LOG.defaultBlockState()
                                .setValue(BlockStateProperties.AXIS,
                                        edgeX ? Direction.Axis.Z : Direction.Axis.X)
                                : Blocks.COBBLESTONE.defaultBlockState());
                    }
                }
            }
        // The door replaces the middle of the south wall at rows 4 and 5, including that side's
        // window pane.
        BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
        t.set(RADIUS, FLOOR + 1, max, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        t.set(RADIUS, FLOOR + 2, max, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        t.set(RADIUS, FLOOR + 2, min, Blocks.GLASS_PANE.defaultBlockState()
                .setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true));

        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH);
        // Facing north with the head at z=5 and the foot at z=6, the head lies one step north of
        // the foot, which matches how capture finds the head.
        t.set(min + 1, FLOOR + 1, min + 1, bed.setValue(BedBlock.PART, BedPart.HEAD));
        t.set(min + 1, FLOOR + 1, min + 2, bed.setValue(BedBlock.PART, BedPart.FOOT));
        t.set(max - 1, FLOOR + 1, min + 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        t.set(max - 2, FLOOR + 1, min + 1, Blocks.FURNACE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        t.set(max - 1, FLOOR + 1, min + 3, Blocks.CHEST.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.WEST));
        t.set(min + 1, FLOOR + 1, max - 1, Blocks.POTTED_POPPY.defaultBlockState());
        // Each wall torch faces into the room and hangs on the wall block behind it: x=12 for the
        // west-facing torch and x=4 for the east-facing one.
        t.set(max - 1, FLOOR + 3, RADIUS, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.WEST));
        t.set(min + 1, FLOOR + 3, RADIUS, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));

        // Matches the head cell set above.
        t.bed = new BlockPos(min + 1, FLOOR + 1, min + 1);
        return t;
    }

    // -- persistence --

    public CompoundTag toNbt() {
        // Palette entries are added in first-seen order, and each grid cell stores its state's
        // palette index; for example, states A, A, B give palette [A, B] and blocks [0, 0, 1].
        Map<BlockState, Integer> indices = new HashMap<>();
        ListTag palette = new ListTag();
        int[] grid = new int[states.length];
        for (int i = 0; i < states.length; i++) {
            grid[i] = indices.computeIfAbsent(states[i], s -> {
                palette.add(NbtUtils.writeBlockState(s));
                return palette.size() - 1;
            });
        }
        CompoundTag tag = new CompoundTag();
        tag.put("palette", palette);
        tag.putIntArray("blocks", grid);
        tag.put("bed", NbtUtils.writeBlockPos(bed));
        return tag;
    }

    public static HouseTemplate fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        HouseTemplate t = new HouseTemplate();
        HolderLookup.RegistryLookup<Block> blocks = registries.lookupOrThrow(Registries.BLOCK);
        List<BlockState> palette = new ArrayList<>();
        for (Tag entry : tag.getList("palette", Tag.TAG_COMPOUND))
            palette.add(NbtUtils.readBlockState(blocks, (CompoundTag) entry));
        int[] grid = tag.getIntArray("blocks");
        for (int i = 0; i < t.states.length; i++)
            t.states[i] = i < grid.length ? palette.get(grid[i]) : Blocks.AIR.defaultBlockState();
        // A missing bed falls back to the centre position that capture would have stored.
        t.bed = NbtUtils.readBlockPos(tag, "bed").orElse(new BlockPos(RADIUS, FLOOR + 1, RADIUS));
        return t;
    }
}
