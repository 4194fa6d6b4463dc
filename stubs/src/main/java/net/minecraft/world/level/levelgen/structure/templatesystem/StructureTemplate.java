// Stand-in for Minecraft's StructureTemplate: only what Mindworks calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructureTemplate {
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = mirror == Mirror.FRONT_BACK ? -pos.getX() : pos.getX();
        int z = mirror == Mirror.LEFT_RIGHT ? -pos.getZ() : pos.getZ();
        int dx = x - pivot.getX();
        int dz = z - pivot.getZ();
        for (int i = 0; i < rotation.ordinal(); i++) {
            int turned = -dz;
            dz = dx;
            dx = turned;
        }
        return new BlockPos(pivot.getX() + dx, pos.getY(), pivot.getZ() + dz);
    }
}
