// Stand-in for Minecraft's LightLayer: only what Mindworks calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
