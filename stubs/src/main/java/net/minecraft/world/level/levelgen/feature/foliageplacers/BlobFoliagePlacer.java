// Stand-in for Minecraft's BlobFoliagePlacer: a round crown of leaves, for the plains' oak.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public class BlobFoliagePlacer extends FoliagePlacer {
    private final int radius;
    private final int height;

    public BlobFoliagePlacer(int radius, int height) {
        this.radius = radius;
        this.height = height;
    }

    @Override
    public int foliageHeight(RandomSource random, int height, TreeConfiguration config) {
        return this.height;
    }

    @Override
    public int foliageRadius(RandomSource random, int height) {
        return radius;
    }

    // Square layers beside the trunk's top blocks and one a block narrower over it; a corner is left off half the
    // time, always on the top layer. A leaf goes where the tree set nothing and the level is free.
    @Override
    public void createFoliage(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
            TreeConfiguration config, int maxHeight, FoliageAttachment attachment, int foliageHeight, int radius) {
        for (int dy = 1 - foliageHeight; dy <= 0; dy++) {
            int r = dy == 0 ? radius - 1 : radius;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = attachment.pos().offset(dx, dy, dz);
                    boolean corner = r > 0 && Math.abs(dx) == r && Math.abs(dz) == r;
                    if (!(corner && (dy == 0 || random.nextBoolean())) && !setter.isSet(pos)
                            && level.isStateAtPosition(pos, BlockState::canBeReplaced)) {
                        setter.set(pos, config.foliage);
                    }
                }
            }
        }
    }
}
