// Stand-in for Minecraft's PlacedFeature: only what Mindworks calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(ConfiguredFeature feature) {
    public Stream<ConfiguredFeature> getFeatures() {
        return feature.getFeatures();
    }
}
