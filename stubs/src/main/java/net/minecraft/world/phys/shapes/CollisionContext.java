// Stand-in for Minecraft's CollisionContext: only what Mindworks calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
