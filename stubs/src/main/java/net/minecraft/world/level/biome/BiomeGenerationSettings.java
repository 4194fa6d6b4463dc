// Stand-in for Minecraft's BiomeGenerationSettings: only what Mindworks calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    private final List<HolderSet<PlacedFeature>> features = new ArrayList<>();

    /**
     * Mutable here and empty until filled, unlike the game's fixed list.
     */
    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }
}
