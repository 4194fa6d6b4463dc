// Stand-in for Minecraft's DoubleBlockHalf: only what Mindworks calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
