// Stand-in for Minecraft's Enemy: only what Mindworks calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
