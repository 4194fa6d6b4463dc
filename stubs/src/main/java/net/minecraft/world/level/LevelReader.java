// Stand-in for Minecraft's LevelReader: only what Mindworks calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
}
