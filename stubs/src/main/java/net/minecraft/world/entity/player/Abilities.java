// Stand-in for Minecraft's Abilities: only what Mindworks calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
