// Stand-in for Minecraft's BlockAndTintGetter: only what Mindworks calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shaded);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    /**
     * Unlike the game's light engine, block light here is always 0 and sky light only 15 or 0.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    default int getRawBrightness(BlockPos pos, int darkness) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - darkness, getBrightness(LightLayer.BLOCK, pos));
    }

    default boolean canSeeSky(BlockPos pos) {
        for (BlockPos p = pos.above(); p.getY() < getMaxBuildHeight(); p = p.above()) {
            if (!getBlockState(p).isAir()) {
                return false;
            }
        }
        return true;
    }
}
