// Stand-in for Minecraft's FoliagePlacer: only what Mindworks calls.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class FoliagePlacer {
    public abstract int foliageHeight(RandomSource random, int height, TreeConfiguration config);

    public abstract int foliageRadius(RandomSource random, int height);

    public abstract void createFoliage(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
            TreeConfiguration config, int maxHeight, FoliageAttachment attachment, int foliageHeight, int radius);

    public interface FoliageSetter {
        void set(BlockPos pos, BlockState state);

        boolean isSet(BlockPos pos);
    }

    /**
     * Only a position; Minecraft's attachment also carries a radius offset and double-trunk flag.
     */
    public record FoliageAttachment(BlockPos pos) {
    }
}
