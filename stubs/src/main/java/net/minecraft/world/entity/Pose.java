// Stand-in for Minecraft's Pose: only what Mindworks calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    SLEEPING,
    CROUCHING,
    SITTING
}
