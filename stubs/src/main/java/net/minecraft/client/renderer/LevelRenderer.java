// Stand-in for Minecraft's LevelRenderer: only what Mindworks calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    // Where the client level's particles and block cracks end up: drawing does nothing.
    public void addParticle(ParticleOptions options, boolean force, boolean decreased, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }
}
