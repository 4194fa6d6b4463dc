// Stand-in for Minecraft's TreeConfiguration: only what Mindworks calls, and the blocks its placers set.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

public class TreeConfiguration implements FeatureConfiguration {
    /**
     * Fixed states, where Minecraft's configuration holds block-state providers picked per
     * position.
     */
    public final BlockState trunk;
    public final TrunkPlacer trunkPlacer;
    public final BlockState foliage;
    public final FoliagePlacer foliagePlacer;

    public TreeConfiguration(BlockState trunk, TrunkPlacer trunkPlacer, BlockState foliage, FoliagePlacer foliagePlacer) {
        this.trunk = trunk;
        this.trunkPlacer = trunkPlacer;
        this.foliage = foliage;
        this.foliagePlacer = foliagePlacer;
    }
}
