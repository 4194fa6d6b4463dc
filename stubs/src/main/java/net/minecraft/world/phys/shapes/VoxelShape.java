// Stand-in for Minecraft's VoxelShape: only what Mindworks calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            min = Math.min(min, axis.choose(box.minX, box.minY, box.minZ));
        }
        return min;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, axis.choose(box.maxX, box.maxY, box.maxZ));
        }
        return max;
    }

    /**
     * Returns the very list passed to the constructor, unlike Minecraft, which builds a new list
     * on each call.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }
}
