// Stand-in for Minecraft's ClipContext: only what Mindworks calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    final Vec3 from;
    final Vec3 to;

    /**
     * Shape mode, fluid mode and entity are ignored here.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public enum Block {
        VISUAL, OUTLINE
    }

    public enum Fluid {
        NONE
    }
}
