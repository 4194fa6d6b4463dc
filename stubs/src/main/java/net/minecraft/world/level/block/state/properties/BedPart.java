// Stand-in for Minecraft's BedPart: only what Mindworks calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
