// Stand-in for Minecraft's Biome: only what Mindworks calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();

    /**
     * Always rain here; the game also gives none or snow.
     */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        return Precipitation.RAIN;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
