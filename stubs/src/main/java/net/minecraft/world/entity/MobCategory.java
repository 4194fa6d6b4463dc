// Stand-in for Minecraft's MobCategory: only what Mindworks calls.
package net.minecraft.world.entity;

public enum MobCategory {
    CREATURE,
    MISC
}
