package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.shadow.ShadowDirector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Plans the route a walker takes to reach a chest. It starts 10 to 16 blocks away and returns only
 * the points where the route turns.
 */
final class HousePath {
    // Distance range (blocks) from the chest at which the walk starts.
    private static final int MIN_OUT = 10;
    private static final int MAX_OUT = 16;
    // How far from the chest (blocks) the search may go, sideways and vertically.
    private static final int RADIUS = 24;
    private static final int HEIGHT = 8;
    // Cells the search may settle before giving up.
    private static final int MAX_CELLS = 20000;
    // Attempts at finding open-sky ground for the start.
    private static final int TRIES = 16;

    // Vertical steps tried per side, level ground first.
    private static final int[] STEPS = {0, 1, -1};
    // Extra cost for a cell next to a wall.
    private static final double WALL_COST = 3.0;
    // Extra cost for stepping from open sky to cover without going through a
    // door, trapdoor or gate.
    private static final double GAP_COST = 30.0;

    private HousePath() {
    }

    // Keyframes of the walk: the start, one point per turn, and the cell
    // beside the chest. Null when no side of the chest can be stood on.
    static List<Vec3> find(ClientLevel world, BlockPos chest, RandomSource random) {
        // First walkable cell beside the chest.
        BlockPos stand = null;
        // Sides are tried in the fixed order of Direction.Plane.HORIZONTAL, and the first walkable
        // one wins.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos p = chest.relative(side);
            if (walkable(world, p)) {
                stand = p;
                break;
            }
        }
        if (stand == null) {
            return null;
        }

        BlockPos start = null;
        // Stops as soon as a start is found. Each try picks a new random angle and distance.
        for (int i = 0; i < TRIES && start == null; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance is in [10, 16). Adding 0.5 to the chest coordinates below measures from the
            // chest's block centre.
            double out = MIN_OUT + random.nextDouble() * (MAX_OUT - MIN_OUT);
            int x = Mth.floor(chest.getX() + 0.5 + Math.cos(angle) * out);
            int z = Mth.floor(chest.getZ() + 0.5 + Math.sin(angle) * out);
            // A result of Integer.MIN_VALUE is treated as "no ground here" by the check below.
            int y = ShadowDirector.standingY(x, z, chest.getY());
            BlockPos p = new BlockPos(x, y, z);
            // The start must be within 4 blocks of the chest's height, standable, and have open
            // sky at head height.
            if (y != Integer.MIN_VALUE && Math.abs(y - chest.getY()) <= 4
                    && walkable(world, p) && world.canSeeSky(p.above())) {
                start = p;
            }
        }
        if (start == null) {
            // No open ground found: a straight line from MIN_OUT blocks away
            // to the cell beside the chest, dropped onto the ground if any.
            double angle = random.nextDouble() * Math.PI * 2.0;
            Vec3 from = Vec3.atBottomCenterOf(stand).add(Math.cos(angle) * MIN_OUT, 0,
                    Math.sin(angle) * MIN_OUT);
            int y = ShadowDirector.standingY(Mth.floor(from.x), Mth.floor(from.z), stand.getY());
            // Unlike the lists returned below, this one cannot be modified.
            return List.of(y == Integer.MIN_VALUE ? from : new Vec3(from.x, y, from.z),
                    Vec3.atBottomCenterOf(stand));
        }

        // When no route exists, go straight from the start to the chest.
        List<BlockPos> walk = search(world, start, stand, chest);
        List<Vec3> path = new ArrayList<>();
        if (walk == null) {
            path.add(Vec3.atBottomCenterOf(start));
            path.add(Vec3.atBottomCenterOf(stand));
            return path;
        }
        // Keeps the first and last cells, plus every cell where the step direction changes. For
        // example, in (0,0,0) (1,0,0) (2,0,0) (2,0,1) the middle cell (1,0,0) is dropped. A step
        // up or down also changes the direction, so it counts as a turn.
        for (int k = 0; k < walk.size(); k++) {
            // Short-circuiting keeps get(k - 1) from running at k == 0 and get(k + 1) from running
            // at the last k.
            boolean turn = k == 0 || k == walk.size() - 1
                    || !walk.get(k).subtract(walk.get(k - 1)).equals(walk.get(k + 1).subtract(walk.get(k)));
            if (turn) {
                path.add(Vec3.atBottomCenterOf(walk.get(k)));
            }
        }
        return path;
    }

    // Queue entry of the search below: Dijkstra over walkable cells near the
    // chest, where hugging walls and leaving cover without a passage cost extra.
    private record Node(BlockPos pos, double cost) {
    }

    /**
     * Returns the cells from start to goal inclusive. Returns null when the queue empties or
     * MAX_CELLS cells have been settled without reaching the goal.
     */
    private static List<BlockPos> search(ClientLevel world, BlockPos from, BlockPos to, BlockPos center) {
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        PriorityQueue<Node> queue = new PriorityQueue<>(
                java.util.Comparator.comparingDouble(Node::cost));
        // The start is its own parent. This is what ends the walk-back below.
        parent.put(from, from);
        cost.put(from, 0.0);
        queue.add(new Node(from, 0.0));
        for (int settled = 0; !queue.isEmpty() && settled < MAX_CELLS; ) {
            Node node = queue.poll();
            BlockPos cell = node.pos();
            // Stale queue entries are skipped, because a cheaper entry for the same cell was
            // queued later. Every queued cell has a cost entry, so get() is never null here.
            if (node.cost() > cost.get(cell)) {
                continue;
            }
            settled++;
            if (cell.equals(to)) {
                List<BlockPos> walk = new ArrayList<>();
                for (BlockPos c = to; ; c = parent.get(c)) {
                    walk.add(0, c);
                    if (c.equals(from)) {
                        return walk;
                    }
                }
            }
            // Whether this cell is under open sky; moving from here under
            // cover costs extra unless a passage is involved.
            boolean outdoors = world.canSeeSky(cell.above());
            for (Direction side : Direction.Plane.HORIZONTAL) {
                // For each side, only the first height in STEPS that passes the checks is used.
                // The loop breaks after it whether or not it improved the cost.
                for (int dy : STEPS) {
                    BlockPos next = cell.relative(side).above(dy);
                    if (Math.abs(next.getX() - center.getX()) > RADIUS
                            || Math.abs(next.getZ() - center.getZ()) > RADIUS
                            || Math.abs(next.getY() - center.getY()) > HEIGHT
                            || !walkable(world, next)
                            || dy == 1 && !free(world, cell.above(2))
                            || dy == -1 && !free(world, next.above(2))) {
                        continue;
                    }
                    // A vertical step costs 1.4; a level step costs 1.
                    double step = dy == 0 ? 1.0 : 1.4;
                    // The goal is exempt because it always borders the chest.
                    if (!next.equals(to) && besideWall(world, next)) {
                        step += WALL_COST;
                    }
                    if (outdoors && !world.canSeeSky(next.above()) && !isPassage(world.getBlockState(cell))
                            && !isPassage(world.getBlockState(next))) {
                        step += GAP_COST;
                    }
                    double total = node.cost() + step;
                    Double known = cost.get(next);
                    if (known != null && total >= known) {
                        break;
                    }
                    cost.put(next, total);
                    parent.put(next, cell);
                    queue.add(new Node(next, total));
                    break;
                }
            }
        }
        return null;
    }

    /**
     * True when any horizontal neighbour is blocked at foot or head height.
     */
    private static boolean besideWall(ClientLevel world, BlockPos pos) {
        // A door, trapdoor or gate cell never counts as beside a wall.
        if (isPassage(world.getBlockState(pos))) {
            return false;
        }
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos beside = pos.relative(side);
            if (!free(world, beside) || !free(world, beside.above())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Feet and head must be free, and there must be no fluid at the feet. The block below must
     * block movement, so a door, trapdoor or gate below never counts as ground.
     */
    private static boolean walkable(ClientLevel world, BlockPos pos) {
        return free(world, pos) && free(world, pos.above())
                && !free(world, pos.below()) && world.getFluidState(pos).isEmpty();
    }

    // Passable: no collision, or a door, trapdoor or gate.
    private static boolean free(ClientLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        // Doors, trapdoors and gates count as passable whether open or closed.
        return isPassage(state) || state.getCollisionShape(world, pos).isEmpty();
    }

    // Plays the open or close sound of a door, trapdoor or gate at pos.
    static void passing(ClientLevel world, BlockPos pos, boolean entering) {
        if (pos == null) {
            return;
        }
        SoundEvent sound = sound(world.getBlockState(pos), entering);
        if (sound != null) {
            world.playLocalSound(pos, sound, SoundSource.BLOCKS, 0.7F,
                    0.85F + world.getRandom().nextFloat() * 0.1F, false);
        }
    }

    private static SoundEvent sound(BlockState state, boolean open) {
        Block block = state.getBlock();
        if (block instanceof DoorBlock door) {
            return open ? door.type().doorOpen() : door.type().doorClose();
        }
        // Every trapdoor uses the wooden trapdoor sounds, whatever its material.
        if (block instanceof TrapDoorBlock) {
            return open ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE;
        }
        if (block instanceof FenceGateBlock) {
            return open ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE;
        }
        return null;
    }

    private static boolean isPassage(BlockState state) {
        Block block = state.getBlock();
        return block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock;
    }
}
