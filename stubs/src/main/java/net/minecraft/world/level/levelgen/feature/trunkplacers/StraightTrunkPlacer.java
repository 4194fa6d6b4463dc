// Stand-in for Minecraft's StraightTrunkPlacer: a trunk straight up from its base, for the plains' oak.
package net.minecraft.world.level.levelgen.feature.trunkplacers;

import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;

public class StraightTrunkPlacer extends TrunkPlacer {
    private final int baseHeight;
    private final int randomHeight;

    public StraightTrunkPlacer(int baseHeight, int randomHeight) {
        this.baseHeight = baseHeight;
        this.randomHeight = randomHeight;
    }

    @Override
    public int getTreeHeight(RandomSource random) {
        return baseHeight + random.nextInt(randomHeight + 1);
    }

    // A log on each free block up to the height; the crown sits on the block above the top one.
    @Override
    public List<FoliagePlacer.FoliageAttachment> placeTrunk(LevelSimulatedReader level,
            BiConsumer<BlockPos, BlockState> blockSetter, RandomSource random, int height, BlockPos start,
            TreeConfiguration config) {
        for (int i = 0; i < height; i++) {
            if (level.isStateAtPosition(start.above(i), BlockState::canBeReplaced)) {
                blockSetter.accept(start.above(i), config.trunk);
            }
        }
        return List.of(new FoliagePlacer.FoliageAttachment(start.above(height)));
    }
}
