// Stand-in for Minecraft's LevelResource: only what Mindworks calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
