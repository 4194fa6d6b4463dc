// Stand-in for Minecraft's ConfiguredFeature: only what Mindworks calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.stream.Stream;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature(FeatureConfiguration config) {
    public Stream<ConfiguredFeature> getFeatures() {
        return Stream.of(this);
    }
}
