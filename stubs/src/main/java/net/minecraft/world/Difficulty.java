// Stand-in for Minecraft's Difficulty: only what Mindworks calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
