// Stand-in for Minecraft's StructureManager: only what Mindworks calls.
package net.minecraft.world.level;

public class StructureManager {
}
