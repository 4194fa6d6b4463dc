// Stand-in for Minecraft's Direction: only what Mindworks calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.RandomSource;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final Vec3i normal;
    private final int data2d;

    Direction(int x, int y, int z, int data2d) {
        this.normal = new Vec3i(x, y, z);
        this.data2d = data2d;
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Axis getAxis() {
        return normal.getX() != 0 ? Axis.X : normal.getY() != 0 ? Axis.Y : Axis.Z;
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    /**
     * For UP and DOWN this gives SOUTH here (NORTH for counter-clockwise), while Minecraft throws
     * for vertical directions.
     */
    public Direction getClockWise() {
        return from2DDataValue(data2d + 1);
    }

    public Direction getCounterClockWise() {
        return from2DDataValue(data2d + 3);
    }

    public float toYRot() {
        return data2d * 90.0F;
    }

    public static Direction from2DDataValue(int value) {
        return Plane.HORIZONTAL.faces.get(Math.floorMod(value, 4));
    }

    public static Direction fromYRot(double yaw) {
        return from2DDataValue((int) Math.floor(yaw / 90.0 + 0.5));
    }

    public static Direction getRandom(RandomSource random) {
        return values()[random.nextInt(6)];
    }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // A zero vector gives DOWN here, while Minecraft starts from Float.MIN_VALUE and so
        // returns NORTH.
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > max) {
                max = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        /**
         * Iteration starts at SOUTH, while Minecraft's HORIZONTAL runs NORTH, EAST, SOUTH, WEST.
         */
        private final List<Direction> faces = List.of(SOUTH, WEST, NORTH, EAST);

        public Direction getRandomDirection(RandomSource random) {
            return faces.get(random.nextInt(4));
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
