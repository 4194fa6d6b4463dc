package dev.qualeza.mindworks.dementia.tangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/// Best-first path search for a pet over walkable blocks: walks (also diagonal), jumps,
/// drops of up to four blocks and climbs of up to eight.
final class PetPath {

    /**
     * How a node was reached; START marks the root, where trace() stops.
     */
    enum Move { START, WALK, JUMP, DROP, CLIMB }

    /**
     * In the came map, pos is the predecessor and move the step into the key; in a Result, pos is
     * the cell itself.
     */
    record Node(BlockPos pos, Move move) {
    }

    /// The route, and whether it reaches the goal; otherwise it ends at the closest point found.
    record Result(List<Node> nodes, boolean reaches) {
    }

    // bounds

    // nodes expanded before giving up
    private static final int MAX_NODES = 6000;

    /// Deepest drop taken, in blocks.
    private static final int MAX_DROP = 4;

    /// Highest climb taken, in blocks.
    private static final int MAX_CLIMB = 8;

    /// Largest floor rise a one-block step takes as a jump.
    private static final double MAX_JUMP = 1.1;

    private PetPath() {
    }

    private static final double WALK = 1.0;

    /**
     * About √2, the length of a diagonal step.
     */
    private static final double DIAGONAL = 1.414;

    private static final double JUMP = 1.8;

    private static final double DROP = 1.2;

    /**
     * Climbs are priced far above walking: a three-block climb costs 8 + 3 × 2 = 14, as much as
     * fourteen straight steps.
     */
    private static final double CLIMB = 8.0;

    // extra cost per block climbed
    private static final double CLIMB_PER_BLOCK = 2.0;

    /**
     * Added to every step that lands above y 65.
     */
    private static final double ABOVE_STREET = 3.0;

    /**
     * Added to a step landing beside a cell without footing.
     */
    private static final double EDGE = 0.3;

    /// An open node and its estimated total cost.
    private record Open(BlockPos pos, double score) {
    }

    static Result find(Level world, BlockPos start, BlockPos goal) {
        BlockPos from = standOn(world, start);
        if (from == null) {
            return new Result(List.of(), false);
        }
        Map<BlockPos, Double> cost = new HashMap<>();
        Map<BlockPos, Node> came = new HashMap<>();
        // Lowest estimated total first.
        PriorityQueue<Open> open = new PriorityQueue<>((a, b) -> Double.compare(a.score, b.score));
        cost.put(from, 0.0);
        came.put(from, new Node(from, Move.START));
        open.add(new Open(from, guess(from, goal)));
        // When the budget runs out short of the goal, the search keeps the nearest point it
        // reached and answers from there.
        BlockPos best = from;
        double bestGuess = guess(from, goal);

        int expanded = 0;
        // Counts every poll, stale entries included, so at most MAX_NODES entries are taken.
        while (!open.isEmpty() && expanded++ < MAX_NODES) {
            // A position may sit in the queue several times; there is no closed set, and each poll
            // uses the best cost recorded so far.
            BlockPos at = open.poll().pos;
            double here = cost.get(at);
            double g = guess(at, goal);
            if (g < bestGuess) {
                bestGuess = g;
                best = at;
            }
            // Within one block on every axis counts as arrival.
            if (reached(at, goal)) {
                return new Result(trace(came, at), true);
            }
            for (Node next : neighbours(world, at)) {
                double step = here + price(world, at, next);
                Double known = cost.get(next.pos);
                // Only a strictly cheaper route replaces a known one, so ties keep the first.
                if (known != null && step >= known) {
                    continue;
                }
                cost.put(next.pos, step);
                came.put(next.pos, new Node(at, next.move));
                open.add(new Open(next.pos, step + guess(next.pos, goal)));
            }
        }
        return new Result(trace(came, best), false);
    }

    private static boolean reached(BlockPos at, BlockPos goal) {
        return Math.abs(at.getX() - goal.getX()) <= 1
                && Math.abs(at.getZ() - goal.getZ()) <= 1
                && Math.abs(at.getY() - goal.getY()) <= 1;
    }

    /// Horizontal distance to the goal plus half the height difference.
    private static double guess(BlockPos at, BlockPos goal) {
        double dx = at.getX() - goal.getX();
        double dz = at.getZ() - goal.getZ();
        double dy = at.getY() - goal.getY();
        // For example, dx 3, dz 4, dy 2 gives 5 + 1 = 6.
        return Math.sqrt(dx * dx + dz * dz) + Math.abs(dy) * 0.5;
    }

    private static List<Node> trace(Map<BlockPos, Node> came, BlockPos end) {
        List<Node> out = new ArrayList<>();
        BlockPos at = end;
        // Follows predecessors back to the START node, then reverses so the route runs start
        // first.
        for (Node back = came.get(at); ; back = came.get(at)) {
            out.add(new Node(at, back.move));
            if (back.move == Move.START) {
                break;
            }
            at = back.pos;
        }
        Collections.reverse(out);
        return out;
    }

    /// What a step costs: the move's base cost, plus extras next to an edge and above y 65.
    private static double price(Level world, BlockPos from, Node to) {
        double base = switch (to.move) {
            case START -> 0.0;
            // Straight when X or Z is unchanged.
            case WALK -> from.getX() == to.pos.getX() || from.getZ() == to.pos.getZ() ? WALK : DIAGONAL;
            case JUMP -> JUMP;
            // Deeper drops cost more: a three-block drop is 1.2 + 0.9 = 2.1.
            case DROP -> DROP + 0.3 * (from.getY() - to.pos.getY());
            case CLIMB -> CLIMB + CLIMB_PER_BLOCK * (to.pos.getY() - from.getY());
        };
        return base + (nearEdge(world, to.pos) ? EDGE : 0.0)
                + (to.pos.getY() > 65 ? ABOVE_STREET : 0.0);
    }

    private static List<Node> neighbours(Level world, BlockPos at) {
        List<Node> out = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = at.relative(d);
            // A standable side is only walked; jumps and drops there are not considered.
            if (standable(world, side)) {
                out.add(new Node(side, Move.WALK));
                continue;
            }
            // a blocked side is climbed, as long as there is headroom above the current cell
            if (!clear(world, side) || !clear(world, side.above())) {
                // Headroom is checked above the current cell, and the lowest standable height
                // above the side is taken.
                for (int up = 1; up <= MAX_CLIMB && clear(world, at.above(up)); up++) {
                    BlockPos top = side.above(up);
                    // floor() uses the collision top. Stepping from a cell over a slab (floor
                    // 63.5) onto a full block (floor 65) is a rise of 1.5, so it counts as a
                    // climb.
                    if (standable(world, top)) {
                        // a one-block rise with a low enough floor step is a jump, anything
                        // else a climb
                        out.add(new Node(top, up == 1 && floor(world, top) - floor(world, at) <= MAX_JUMP
                                ? Move.JUMP : Move.CLIMB));
                        break;
                    }
                }
                continue;
            }
            // Reached only when feet and head space at the side are clear but there is no footing.
            for (int down = 1; down <= MAX_DROP; down++) {
                BlockPos below = side.below(down);
                if (!clear(world, below)) {
                    break; // a floor is in the way — a drop has to be open all the way down
                }
                if (standable(world, below)) {
                    out.add(new Node(below, Move.DROP));
                    break;
                }
            }
        }
        // a diagonal step needs both sides it passes to be standable
        for (var pair : DIAGONALS) {
            BlockPos corner = at.relative(pair[0]).relative(pair[1]);
            if (standable(world, corner)
                    && standable(world, at.relative(pair[0])) && standable(world, at.relative(pair[1]))) {
                out.add(new Node(corner, Move.WALK));
            }
        }
        return out;
    }

    private static final Direction[][] DIAGONALS = {
            {Direction.NORTH, Direction.EAST}, {Direction.NORTH, Direction.WEST},
            {Direction.SOUTH, Direction.EAST}, {Direction.SOUTH, Direction.WEST}
    };

    /// The standable cell at `pos` or up to three below it, else the one above; null if none.
    static BlockPos standOn(Level world, BlockPos pos) {
        // Searches downward first, so a start in midair settles on the nearest floor within three
        // blocks.
        for (int down = 0; down <= 3; down++) {
            if (standable(world, pos.below(down))) {
                return pos.below(down);
            }
        }
        return standable(world, pos.above()) ? pos.above() : null;
    }

    private static double floor(Level world, BlockPos pos) {
        BlockPos below = pos.below();
        // Only called on standable cells, whose block below has a collision shape.
        return below.getY() + world.getBlockState(below).getCollisionShape(world, below).max(Direction.Axis.Y);
    }

    static boolean standable(Level world, BlockPos pos) {
        return clear(world, pos) && solid(world, pos.below());
    }

    /// Doors and fence gates are clear when open; any other block when it has neither
    /// collision nor fluid.
    private static boolean clear(Level world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock) {
            // Doors and gates are judged by OPEN alone, whatever their collision shape.
            return state.getValue(BlockStateProperties.OPEN);
        }
        // Any fluid counts as blocked.
        return state.getCollisionShape(world, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    /// Ground to stand on: anything with a collision shape except fences and walls.
    private static boolean solid(Level world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        // Fences and walls collide but are not counted as ground.
        return !state.getCollisionShape(world, pos).isEmpty()
                && !state.is(BlockTags.FENCES) && !state.is(BlockTags.WALLS);
    }

    /// Whether any horizontal neighbour lacks footing.
    private static boolean nearEdge(Level world, BlockPos pos) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(d);
            // A blocked side counts as an edge too.
            if (!clear(world, side) || !solid(world, side.below())) {
                return true;
            }
        }
        return false;
    }
}
