// Stand-in for Minecraft's SectionPos: a 16-block cube of the level, counted in sections.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos origin() {
        return new BlockPos(x << 4, y << 4, z << 4);
    }
}
