// Stand-in for Minecraft's LevelRenderer: only what Mindworks calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import org.joml.Matrix4f;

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

    // The sky takes the sun's angle from the level's time of day and the stars' brightness from the level: drawing
    // does nothing.
    public void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera,
                          boolean isFoggy, Runnable skyFogSetup) {
        ClientLevel level = Minecraft.getInstance().level;
        level.getTimeOfDay(partialTick);
        level.getStarBrightness(partialTick);
    }
}
