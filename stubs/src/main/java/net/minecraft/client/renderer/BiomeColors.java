// Stand-in for Minecraft's BiomeColors: only what Mindworks calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

public class BiomeColors {
    /**
     * Fixed colours; Minecraft asks each biome.
     */
    public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> 0x7FB238;
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> 0x48B518;
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> 0x3F76E4;
}
