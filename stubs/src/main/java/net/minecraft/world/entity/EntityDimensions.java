// Stand-in for Minecraft's EntityDimensions: only what Mindworks calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's record, this one carries no attachment points and no fixed flag.
 */
public record EntityDimensions(float width, float height, float eyeHeight) {
    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight);
    }

    public AABB makeBoundingBox(Vec3 pos) {
        double r = width / 2.0;
        return new AABB(pos.x - r, pos.y, pos.z - r, pos.x + r, pos.y + height, pos.z + r);
    }
}
