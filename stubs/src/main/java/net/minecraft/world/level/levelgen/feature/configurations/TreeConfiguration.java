// Stand-in for Minecraft's TreeConfiguration: only what Mindworks calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

public class TreeConfiguration implements FeatureConfiguration {
    public final TrunkPlacer trunkPlacer;
    public final FoliagePlacer foliagePlacer;

    public TreeConfiguration(TrunkPlacer trunkPlacer, FoliagePlacer foliagePlacer) {
        this.trunkPlacer = trunkPlacer;
        this.foliagePlacer = foliagePlacer;
    }
}
