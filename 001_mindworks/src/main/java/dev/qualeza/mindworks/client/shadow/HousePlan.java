package dev.qualeza.mindworks.client.shadow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * House construction planning: an ordered plan of ghost-build steps plus stand-spot geometry.
 */
public final class HousePlan {
    /**
     * One step of a ghost build: place the {@code state} at {@code pos}, or - when the state is null -
     * clear the block there.
     */
    public record Step(BlockPos pos, BlockState state) {
        /** True for steps that clear an existing block rather than place one. */
        public boolean isClear() {
            // A null state marks a clear step.
            return state == null;
        }
    }

    /** Half-width of the house: a 5x5 footprint (x, z in [-HALF, HALF]). */
    public static final int HALF = 2;
    /** How far from the table's center a builder stands: one and a half blocks beyond the walls. */
    public static final double STAND_DISTANCE = HALF + 1.5;

    private HousePlan() {}

    /**
     * The build plan: first clear the footprint and the column in front of the doorway, four
     * layers high; then a chest and furnace behind the table, the walls bottom-up (logs at the
     * corners, a glass pane at the center of each wall on the middle layer, the doorway left
     * open), the roof from the rim inward, and finally the door. Each layer is sorted by angle
     * around the table.
     *
     * @param table the crafting table at the plot's center
     * @param front the table's face; the doorway sits two blocks out, the chest one block behind
     */
    public static Deque<Step> build(BlockPos table, Direction front, WoodPalette wood) {
        var steps = new ArrayDeque<Step>();

        // Levels 0 to HALF + 1 (four layers): the walls occupy levels 0 to HALF, the roof HALF +
        // 1.
        for (var level = 0; level <= HALF + 1; level++) {
            var layer = new ArrayList<BlockPos>();

            for (var x = -HALF; x <= HALF; x++) {
                for (var z = -HALF; z <= HALF; z++) {
                    layer.add(table.offset(x, level, z));
                }
            }

            // Also clear the spot just outside the doorway.
            layer.add(table.relative(front, 3).above(level));
            // List.sort is stable, so positions on the same ray from the table keep their
            // insertion order.
            layer.sort(byAngle(table));
            layer.forEach(pos -> steps.add(new Step(pos, null)));
        }

        // The doorway lies on the wall ring itself.
        var doorway = table.relative(front, HALF);
        // The chest is one block behind the table, and the furnace beside it on front's clockwise
        // side.
        var storage = table.relative(front.getOpposite());

        steps.add(new Step(storage, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, front)));
        steps.add(new Step(storage.relative(front.getClockWise()), Blocks.FURNACE.defaultBlockState()
                .setValue(FurnaceBlock.FACING, front)));

        // Walls stop below HALF + 1; that layer is the roof.
        for (var level = 0; level < HALF + 1; level++) {
            var ring = new ArrayList<BlockPos>();

            for (var x = -HALF; x <= HALF; x++) {
                for (var z = -HALF; z <= HALF; z++) {
                    var pos = table.offset(x, level, z);
                    var edge = Math.abs(x) == HALF || Math.abs(z) == HALF;
                    // Leave the two-block doorway open.
                    var entrance = level < HALF && pos.equals(doorway.above(level));

                    if (edge && !entrance) {
                        ring.add(pos);
                    }
                }
            }

            // Build each layer around the table in angle order.
            ring.sort(byAngle(table));

            for (var pos : ring) {
                var x = pos.getX() - table.getX();
                var z = pos.getZ() - table.getZ();
                var corner = Math.abs(x) == HALF && Math.abs(z) == HALF;
                // A window on the middle layer at the center of each wall, except above the door.
                var window = level == 1 && (x == 0 || z == 0) && !pos.equals(doorway.above());

                steps.add(new Step(pos, corner ? wood.log()
                        : window ? pane(x == 0)
                        : wood.planks()));
            }
        }

        var roof = new ArrayList<BlockPos>();

        for (var x = -HALF; x <= HALF; x++) {
            for (var z = -HALF; z <= HALF; z++) {
                roof.add(table.offset(x, HALF + 1, z));
            }
        }

        // Roof from the outer ring inward, each ring by angle.
        roof.sort(Comparator.comparingInt(
                (BlockPos pos) -> -Math.max(Math.abs(pos.getX() - table.getX()),
                        Math.abs(pos.getZ() - table.getZ())))
                .thenComparing(byAngle(table)));
        roof.forEach(pos -> steps.add(new Step(pos, wood.planks())));

        // The door goes in last, both halves.
        if (wood.door() != null) {
            var door = wood.door().setValue(DoorBlock.FACING,
                    front.getOpposite());

            steps.add(new Step(doorway, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)));
            steps.add(new Step(doorway.above(), door.setValue(DoorBlock.HALF,
                    DoubleBlockHalf.UPPER)));
        }

        return steps;
    }

    /** A glass pane connected along the x axis, or along the z axis when {@code alongX} is false. */
    private static BlockState pane(boolean alongX) {
        var pane = Blocks.GLASS_PANE.defaultBlockState();

        return pane.setValue(IronBarsBlock.EAST, alongX).setValue(IronBarsBlock.WEST, alongX)
                .setValue(IronBarsBlock.NORTH, !alongX).setValue(IronBarsBlock.SOUTH, !alongX);
    }

    /**
     * Where to stand to work on {@code target}: {@link #STAND_DISTANCE} out along the table->target
     * axis, leveled to the table.
     *
     * @param front fallback axis when the target is straight above or below the table
     */
    public static Vec3 standSpot(BlockPos table, BlockPos target, Direction front) {
        double dx = target.getX() - table.getX();
        double dz = target.getZ() - table.getZ();
        // dx and dz are integers, so len is either 0 or at least 1. The threshold only catches a
        // target straight above or below the table.
        var len = Math.sqrt(dx * dx + dz * dz);

        if (len < 1.0E-3) {
            dx = front.getStepX();
            dz = front.getStepZ();
            len = 1.0;
        }

        // A target two blocks east gives a unit vector (1, 0), so the spot is table x + 4.0, z +
        // 0.5, at the table's y.
        return new Vec3(table.getX() + 0.5 + dx / len * STAND_DISTANCE,
                table.getY(),
                table.getZ() + 0.5 + dz / len * STAND_DISTANCE);
    }

    /** Positions ordered by angle around the center, so a layer fills in a ring. */
    private static Comparator<BlockPos> byAngle(BlockPos center) {
        // atan2 spans (-π, π]. The table's own column yields 0 and sorts among the positions due
        // +x.
        return Comparator.comparingDouble(
                pos -> Math.atan2(pos.getZ() - center.getZ(), pos.getX() - center.getX()));
    }
}
