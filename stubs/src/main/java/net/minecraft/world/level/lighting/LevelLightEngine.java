// Stand-in for Minecraft's LevelLightEngine: only what Mindworks calls.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
