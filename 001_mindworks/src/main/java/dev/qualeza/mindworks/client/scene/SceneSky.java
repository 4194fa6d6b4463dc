/*
 * Draws the scene's sky. drawCelestial turns the caller's look matrix into a sky matrix using the
 * scene's sky angle, then draws a sun quad, a moon quad and a fixed-seed star field, all dimmed by
 * rain. drawRain runs one drawFall pass for each precipitation kind, and each pass places sheets
 * above the top block found by top. Both entry points return early on a negative sky angle. Each
 * pass resets the model-view stack to identity, so look alone carries the camera rotation, and
 * pops it again before returning.
 */
package dev.qualeza.mindworks.client.scene;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Vanilla-style sky for the scene: sun, moon and stars rotated by the sky
 * angle, plus rain and snow around the camera.
 */
final class SceneSky {

    private SceneSky() {
    }

    private static final ResourceLocation SUN = ResourceLocation.withDefaultNamespace("textures/environment/sun.png");
    private static final ResourceLocation MOON = ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");
    private static final ResourceLocation RAIN = ResourceLocation.withDefaultNamespace("textures/environment/rain.png");
    private static final ResourceLocation SNOW = ResourceLocation.withDefaultNamespace("textures/environment/snow.png");

    /**
     * Half-widths of the sun and moon quads, which sit 100 units out along the sky's +Y and -Y
     * axes.
     */
    private static final float SUN_SIZE = 30f;
    private static final float MOON_SIZE = 20f;

    /** Sun, moon and stars, oriented by the sky angle. */
    static void drawCelestial(Scene scene, Matrix4f look) {
        // A negative sky angle skips all celestial drawing; drawRain uses the same test.
        if (scene.skyAngle < 0f) return;
        PoseStack stack = new PoseStack();
        stack.mulPose(look);
        stack.mulPose(Axis.YP.rotationDegrees(-90f));
        // The angle is a fraction of a full turn: a skyAngle of 0.25 rolls 90 degrees and takes
        // the sun quad at +100 Y onto the horizontal plane.
        stack.mulPose(Axis.XP.rotationDegrees(scene.skyAngle * 360f));
        Matrix4f sky = stack.last().pose();

        // Shared alpha for the sun, moon and stars; for example, rain 0.3 leaves them at 0.7.
        float clearSky = 1f - scene.rain;

        // The sky matrix already includes look, so the model-view matrix is set to identity for
        // this pass and popped at the end.
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        // Depth test and depth writes are off, so the quads draw regardless of depth and leave the
        // depth buffer as it was; culling is off so winding does not matter.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive colour (source times its alpha, plus destination), so dark texels add nothing;
        // the written alpha is the source alpha alone.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, clearSky);

        RenderSystem.setShaderTexture(0, SUN);
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        buffer.addVertex(sky, -SUN_SIZE, 100f, -SUN_SIZE).setUv(0f, 0f);
        buffer.addVertex(sky, SUN_SIZE, 100f, -SUN_SIZE).setUv(1f, 0f);
        buffer.addVertex(sky, SUN_SIZE, 100f, SUN_SIZE).setUv(1f, 1f);
        buffer.addVertex(sky, -SUN_SIZE, 100f, SUN_SIZE).setUv(0f, 1f);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.setShaderTexture(0, MOON);
        // The moon texture is a 4 by 2 grid of cells. For example, phase 5 gives column 1 and row
        // 1, so u spans 0.25 to 0.5 and v spans 0.5 to 1.
        int phase = scene.moonPhase % 4;
        int row = (scene.moonPhase / 4) % 2;
        float u0 = phase / 4f;
        float v0 = row / 2f;
        float u1 = (phase + 1) / 4f;
        float v1 = (row + 1) / 2f;
        buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Opposite the sun at -100 Y, with the u and v corners taken in reverse order compared to
        // the sun quad.
        buffer.addVertex(sky, -MOON_SIZE, -100f, MOON_SIZE).setUv(u1, v1);
        buffer.addVertex(sky, MOON_SIZE, -100f, MOON_SIZE).setUv(u0, v1);
        buffer.addVertex(sky, MOON_SIZE, -100f, -MOON_SIZE).setUv(u0, v0);
        buffer.addVertex(sky, -MOON_SIZE, -100f, -MOON_SIZE).setUv(u1, v0);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Brightness scales both colour and alpha, so stars darken as they fade; at zero or below,
        // the star mesh is not built at all.
        float starBrightness = scene.stars * clearSky;
        if (starBrightness > 0f) {
            // Stars use a position-only shader, so their colour comes entirely from the shader
            // colour.
            RenderSystem.setShader(GameRenderer::getPositionShader);
            RenderSystem.setShaderColor(starBrightness, starBrightness,
                    starBrightness, starBrightness);
            BufferUploader.drawWithShader(stars(sky));
        }

        // Sets the shader colour, blend function, cull and depth flags back to fixed values, then
        // restores the pushed model-view matrix.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * The fixed seed gives stars() the same layout on every call, even though the mesh is rebuilt
     * each time it is drawn.
     */
    private static final long STAR_SEED = 10842L;
    /**
     * Number of random samples, not stars: samples outside the spherical shell tested below are
     * dropped.
     */
    private static final int STAR_COUNT = 1500;

    private static MeshData stars(Matrix4f sky) {
        RandomSource random = RandomSource.create(STAR_SEED);
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        for (int i = 0; i < STAR_COUNT; i++) {
            // Samples come from the cube from -1 to 1 and are kept only when the squared length is
            // between 0.01 and 1. Rejected samples have already used up some random values, so
            // changing this order changes the layout.
            float x = random.nextFloat() * 2f - 1f;
            float y = random.nextFloat() * 2f - 1f;
            float z = random.nextFloat() * 2f - 1f;
            float size = 0.15f + random.nextFloat() * 0.1f;
            float distance = x * x + y * y + z * z;
            if (distance <= 0.010000001f || distance >= 1f) continue;

            // Each star is pushed out to radius 100, the same distance as the sun and moon.
            Vector3f point = new Vector3f(x, y, z).normalize(100f);
            float roll = (float) (random.nextDouble() * Math.PI * 2.0);
            // Turns the quad's -Z normal toward the star direction, after first spinning it by a
            // random roll about that normal.
            Quaternionf face = new Quaternionf()
                    .rotateTo(new Vector3f(0f, 0f, -1f), point)
                    .rotateZ(roll);
            // Four corners of a square with half-width size, centred on the star.
            corner(buffer, sky, point, face, size, -size);
            corner(buffer, sky, point, face, size, size);
            corner(buffer, sky, point, face, -size, size);
            corner(buffer, sky, point, face, -size, -size);
        }
        return buffer.buildOrThrow();
    }

    private static void corner(BufferBuilder buffer, Matrix4f sky, Vector3f center,
                               Quaternionf face, float x, float y) {
        // Rotates the flat offset into the star's plane and adds the centre; addVertex then
        // applies the sky matrix.
        Vector3f point = new Vector3f(x, y, 0f).rotate(face).add(center);
        buffer.addVertex(sky, point.x, point.y, point.z);
    }

    /**
     * Rain and snow around the camera, fading with distance so distant
     * sheets feather rather than defining a wall.
     */
    static void drawRain(Scene scene, Matrix4f look) {
        if (scene.skyAngle < 0f) return;
        // Nothing is drawn at zero rain; otherwise each kind gets its own texture and its own draw
        // call.
        if (scene.rain <= 0f) return;
        drawFall(scene, look, 1, RAIN);
        drawFall(scene, look, 2, SNOW);
    }

    /**
     * Columns within this horizontal radius get a sheet, and sheets reach at most this many blocks
     * below and above the camera's block.
     */
    private static final int RAIN_RADIUS = 10;

    private static void drawFall(Scene scene, Matrix4f look, int kind, ResourceLocation texture) {
        int baseX = Mth.floor(scene.camera.x);
        int baseY = Mth.floor(scene.camera.y);
        int baseZ = Mth.floor(scene.camera.z);

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Tracks whether any quad was written, because buildOrThrow needs at least one vertex.
        boolean drawing = false;

        for (int dz = -RAIN_RADIUS; dz <= RAIN_RADIUS; dz++) {
            for (int dx = -RAIN_RADIUS; dx <= RAIN_RADIUS; dx++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Keeps a disc of radius 10 and drops the camera's own column, whose distance of 0
                // would make the sheet axis below divide by zero.
                if (distance > RAIN_RADIUS || distance < 0.5D) continue;
                int x = baseX + dx;
                int z = baseZ + dz;
                // Only columns whose precipitation value matches this pass's kind are drawn.
                if (scene.precipitation(x, z) != kind) continue;

                int top = top(scene, mutable, x, z);
                // For example, with the camera at y 64 and top at 70, the sheet spans 71 to 74;
                // with top at 80, bottom 81 is not below tip 74, so the column is skipped.
                int bottom = Math.max(top + 1, baseY - RAIN_RADIUS);
                int tip = baseY + RAIN_RADIUS;
                if (bottom >= tip) continue;

                // The sheet lies across the horizontal line of sight, so it faces the camera.
                float axisX = (float) (-dz / distance) * 0.5f;
                float axisZ = (float) (dx / distance) * 0.5f;
                // Positions are relative to the exact camera position, since the pass draws with
                // an identity model-view.
                float cx = (float) (x + 0.5D - scene.camera.x);
                float cz = (float) (z + 0.5D - scene.camera.z);
                float y0 = (float) (bottom - scene.camera.y);
                float y1 = (float) (tip - scene.camera.y);

                // A seed fixed per column shifts v so neighbouring sheets are offset; v advances
                // 0.25 per block of height.
                float shift = RandomSource.create(x * 3121L + z * 45238971L).nextFloat();
                float v0 = bottom * 0.25f + shift;
                float v1 = tip * 0.25f + shift;
                // near is 1 at the camera and 0 at the radius. For example, at distance 5, near is
                // 0.75 and alpha is 0.875 times rain, falling to 0.5 times rain at the edge.
                float near = (float) (1D - distance * distance / (RAIN_RADIUS * RAIN_RADIUS));
                float alpha = (near * 0.5f + 0.5f) * scene.rain;

                // Light is sampled at the camera's height or just above the top block, whichever
                // is higher.
                mutable.set(x, Math.max(top + 1, baseY), z);
                int light = LightTexture.pack(
                        scene.light(LightLayer.BLOCK, mutable),
                        scene.light(LightLayer.SKY, mutable));

                buffer.addVertex(look, cx - axisX, y0, cz - axisZ).setUv(0f, v0)
                        .setColor(1f, 1f, 1f, alpha).setLight(light);
                buffer.addVertex(look, cx + axisX, y0, cz + axisZ).setUv(1f, v0)
                        .setColor(1f, 1f, 1f, alpha).setLight(light);
                buffer.addVertex(look, cx + axisX, y1, cz + axisZ).setUv(1f, v1)
                        .setColor(1f, 1f, 1f, alpha).setLight(light);
                buffer.addVertex(look, cx - axisX, y1, cz - axisZ).setUv(0f, v1)
                        .setColor(1f, 1f, 1f, alpha).setLight(light);
                drawing = true;
            }
        }

        // An empty pass still ends the builder, using build() because buildOrThrow would throw,
        // and skips the draw.
        if (!drawing) {
            buffer.build();
            return;
        }

        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        // Scene depth hides the sheets, but depth writes stay off so overlapping translucent
        // sheets do not cut each other out.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.setShaderTexture(0, texture);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Scans down from the top layer of the scene's bounds for a block that blocks motion or holds
     * fluid. An empty column returns one below the bounds, so its sheet reaches the lower clamp.
     */
    private static int top(Scene scene, BlockPos.MutableBlockPos mutable, int x, int z) {
        for (int y = scene.origin.getY() + scene.sizeY - 1; y >= scene.origin.getY(); y--) {
            mutable.set(x, y, z);
            if (scene.state(mutable).blocksMotion()
                    || !scene.state(mutable).getFluidState().isEmpty()) return y;
        }
        return scene.origin.getY() - 1;
    }
}
