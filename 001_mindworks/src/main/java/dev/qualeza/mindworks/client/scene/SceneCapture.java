package dev.qualeza.mindworks.client.scene;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.qualeza.mindworks.client.mixin.LightmapAccessor;
import dev.qualeza.mindworks.client.shadow.GhostBlocks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * Cuts a scene out of the world around the client: a box of blocks around the camera, where
 * only the cells inside the view cone keep their block state.
 */
public final class SceneCapture {
    /** Snapshot radii, tried in order until the file fits. */
    private static final int[] RADII = {48, 40, 32};

    /** The largest scene file accepted before trying a smaller radius. */
    private static final int MAX_BYTES = 144 * 1024;

    private SceneCapture() {}

    public static void capture(Minecraft minecraft, Path file, double fov, double aspect) throws IOException {
        byte[] bytes = null;
        // Each pass captures the world again at a smaller radius. If even the last radius is too
        // big, its bytes are still written.
        for (int radius : RADII) {
            bytes = capture(minecraft, fov, aspect, radius).bytes();
            if (bytes.length <= MAX_BYTES) {
                break;
            }
        }
        Files.write(file, bytes);
    }

    private static Scene capture(Minecraft minecraft, double fov, double aspect, int radius) {
        ClientLevel level = minecraft.level;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Vec3 look = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        double half = halfAngle(fov, aspect);

        BlockPos center = BlockPos.containing(eye);
        // The vertical extent is clamped to the build limits, so sizeY can be less than
        // 2*radius+1. The horizontal sides always stay odd.
        int minY = Mth.clamp(center.getY() - radius, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        int maxY = Mth.clamp(center.getY() + radius, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        BlockPos origin = new BlockPos(center.getX() - radius, minY, center.getZ() - radius);
        int sizeX = 2 * radius + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = 2 * radius + 1;

        Scene.Palette palette = new Scene.Palette();
        int[] cells = new int[sizeX * sizeY * sizeZ];
        byte[] light = new byte[cells.length];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    pos.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    // Must match Scene.index so the cells and light line up with the reader.
                    int i = (y * sizeZ + z) * sizeX + x;
                    // Cells outside the view cone stay air.
                    if (inView(eye, look, half, radius, pos)) {
                        // Record the real state rather than any ghost block shown in its place.
                        cells[i] = palette.id(GhostBlocks.realState(level, pos));
                    }
                    // The light is kept for every cell, inside the view or not. Example: sky 15,
                    // block 3 packs to 0xF3.
                    light[i] = (byte) (level.getBrightness(LightLayer.SKY, pos) << 4
                            | level.getBrightness(LightLayer.BLOCK, pos));
                }
            }
        }

        int[] grass = new int[sizeX * sizeZ];
        int[] foliage = new int[grass.length];
        int[] water = new int[grass.length];
        for (int z = 0; z < sizeZ; z++) {
            for (int x = 0; x < sizeX; x++) {
                // The tints are sampled at the camera's height, one per column.
                pos.set(origin.getX() + x, center.getY(), origin.getZ() + z);
                grass[z * sizeX + x] = level.getBlockTint(pos, BiomeColors.GRASS_COLOR_RESOLVER);
                foliage[z * sizeX + x] = level.getBlockTint(pos, BiomeColors.FOLIAGE_COLOR_RESOLVER);
                water[z * sizeX + x] = level.getBlockTint(pos, BiomeColors.WATER_COLOR_RESOLVER);
            }
        }

        List<CompoundTag> entities = new ArrayList<>();
        float tickDelta = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
        for (Entity entity : level.entitiesForRendering()) {
            // The camera entity is dropped in first person. Invisible entities and those with
            // negative ids are skipped too.
            if (firstPerson && entity == minecraft.getCameraEntity()
                    || entity.isInvisible() || entity.getId() < 0
                    || !inView(eye, look, half, radius, entity.getBoundingBox().getCenter(), entity.getBbWidth())) {
                continue;
            }
            CompoundTag kept = SceneEntities.capture(entity, tickDelta, level.registryAccess());
            // SceneEntities.capture may return null; such entities are left out.
            if (kept != null) {
                entities.add(kept);
            }
        }

        // Copy the sky color, the lightmap and the shader fog as they are at capture.
        Vec3 sky = level.getSkyColor(eye, tickDelta);
        int skyColor = Mth.color((float) sky.x, (float) sky.y, (float) sky.z);
        NativeImage map = ((LightmapAccessor) minecraft.gameRenderer.lightTexture()).mindworks$getImage();
        int[] lightmap = new int[map.getWidth() * map.getHeight()];
        for (int v = 0; v < map.getHeight(); v++) {
            for (int u = 0; u < map.getWidth(); u++) {
                // The lightmap is stored row-major, v * width + u.
                lightmap[v * map.getWidth() + u] = map.getPixelRGBA(u, v);
            }
        }
        float[] fog = RenderSystem.getShaderFogColor();
        int fogColor = Mth.color(fog[0], fog[1], fog[2]);

        Scene scene = new Scene(eye, camera.getYRot(), camera.getXRot(), (float) fov,
                origin, sizeX, sizeY, sizeZ,
                level.getMinBuildHeight(), level.getHeight(),
                palette.toArray(), cells, light,
                grass, foliage, water,
                fogColor, RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
                entities,
                skyColor, lightmap);
        // Without sky light, skyAngle stays -1 and nothing sky-related is saved.
        if (level.dimensionType().hasSkyLight()) {
            // The time of day, moon phase, star and rain brightness at capture.
            scene.skyAngle = level.getTimeOfDay(tickDelta);
            scene.moonPhase = level.getMoonPhase();
            scene.stars = level.getStarBrightness(tickDelta);
            scene.rain = level.getRainLevel(tickDelta);
            // Per (x,z) column precipitation type.
            scene.precipitation = new byte[sizeX * sizeZ];
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    pos.set(origin.getX() + x, center.getY(), origin.getZ() + z);
                    // The enum ordinal is stored as a byte.
                    scene.precipitation[z * sizeX + x]
                            = (byte) level.getBiome(pos).value().getPrecipitationAt(pos).ordinal();
                }
            }
        }
        return scene;
    }

    /** The angle between the view axis and a corner of the view, from the vertical FOV and the
     *  aspect ratio. */
    static double halfAngle(double fov, double aspect) {
        // The diagonal's tangent is sqrt(tanV² + tanH²), with tanH = tanV * aspect. Example: fov
        // 70, aspect 16/9 gives tanV 0.700, tanH 1.245, about 55°.
        double tanV = Math.tan(Math.toRadians(fov) / 2);
        return Math.atan(Math.sqrt(tanV * tanV + tanV * aspect * tanV * aspect));
    }

    /** True when the block cell at {@code pos} lies within the radius and the view cone. */
    static boolean inView(Vec3 eye, Vec3 look, double half, int radius, BlockPos pos) {
        return inView(eye, look, half, radius, Vec3.atCenterOf(pos), 1);
    }

    private static boolean inView(Vec3 eye, Vec3 look, double half, int radius, Vec3 center, double size) {
        double dx = center.x - eye.x;
        double dy = center.y - eye.y;
        double dz = center.z - eye.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The distance test makes a sphere inside the box, so the box corners are never kept.
        if (distance > radius) {
            return false;
        }
        if (distance < 2) {
            // Anything right around the camera is always kept.
            return true;
        }
        // look is a unit vector, so this is the cosine of the angle to the object.
        double cos = (dx * look.x + dy * look.y + dz * look.z) / distance;
        // Widened by the object's own angular extent at this distance.
        return cos > Math.cos(Math.min(Math.PI, half + size / distance));
    }
}
