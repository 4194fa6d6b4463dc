package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.client.MindShader;
import dev.qualeza.mindworks.client.WarpedMusic;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.visual.ClarityWave;
import dev.qualeza.mindworks.dementia.net.TangleWayPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The path, rendered.
 *
 * The server sends it as a flat list of coordinates; it is drawn as a glowing ribbon
 * that unrolls over time. Being near it clears the screen, and straying from it once
 * found bends the music.
 */
public final class TangleWay {
    private TangleWay() {}

    private static final ResourceLocation RIBBON = ResourceLocation.fromNamespaceAndPath(
            "mindworks_dementia", "textures/entity/tangle_ribbon.png");

    /** Range worth drawing over, in blocks from the camera. */
    private static final double SHOWN = 72.0;
    /** Half-width of the ribbon. */
    private static final float WIDTH = 0.7F;
    /** How fast the texture walks along the path per tick. */
    private static final float FLOW = 0.02F;

    /** Points revealed per tick, so the way draws itself out rather than existing in
     *  full from the start. */
    private static final float UNROLL = 1.6F;

    /** Within this many blocks of a point on the path counts as fully on it. */
    private static final double CLEAR_NEAR = 3.0;
    /** And easing out over this many blocks past it. */
    private static final double CLEAR_FADE = 6.0;

    private static List<Vec3> points = List.of();
    private static float unrolled;
    private static float clock;

    /** Whether the player has been on the path since entering the Tangle. */
    private static boolean glimpsed;

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(TangleWayPayload.ID, (payload, context) -> {
            List<Vec3> way = new ArrayList<>();
            List<Float> raw = payload.points();
            // A trailing partial triple is dropped. For example, 7 floats give two points.
            for (int n = 0; n + 2 < raw.size(); n += 3) {
                way.add(new Vec3(raw.get(n), raw.get(n + 1), raw.get(n + 2)));
            }
            points = way;
            // A wave payload unrolls the path from nothing. Any other payload shows it whole at
            // once.
            unrolled = payload.wave() ? 0 : way.size();
            if (payload.wave()) {
                ClarityWave.start(new Vec3(payload.x(), payload.y(), payload.z()));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.player == null || client.level == null
                    || client.level.dimension() != MindworksDementia.TANGLE) {
                // The path is forgotten on leaving the Tangle. The next payload resets unrolled.
                points = List.of();
                glimpsed = false;
                return;
            }
            // At 1.6 points a tick, a 100-point path takes about 63 ticks to reveal. clock is
            // never reset.
            unrolled = Math.min(points.size(), unrolled + UNROLL);
            clock++;
        });

        WorldRenderEvents.AFTER_TRANSLUCENT.register(TangleWay::draw);

        // Clears the screen while on the path.
        MindShader.registerClear(TangleWay::onPath);

        // Bends the music when straying from the path after having found it.
        WarpedMusic.registerBend(TangleWay::astray);
    }

    /** The music starts bending this many blocks from the path, scaled by BEND_FULL. */
    private static final double BEND_FROM = 6.0;
    private static final double BEND_FULL = 18.0;

    private static float astray() {
        // glimpsed is only set here, so it changes only when the music asks for the bend. onPath()
        // alone never sets it.
        if (onPath() > 0.5F) glimpsed = true;
        if (!glimpsed) return 0;
        // No bend within 6 blocks; full bend from 24 blocks. At 15 blocks the bend is 0.5.
        return (float) Mth.clamp((distance() - BEND_FROM) / BEND_FULL, 0.0, 1.0);
    }

    /** How close to the path you are, 0..1; 0 while there is no path. */
    private static float onPath() {
        Minecraft client = Minecraft.getInstance();
        if (points.isEmpty() || client.player == null) return 0;
        // Fully on the path within 3 blocks, 0.5 at 6 blocks, and 0 from 9 blocks.
        return (float) Mth.clamp(1.0 - (distance() - CLEAR_NEAR) / CLEAR_FADE, 0.0, 1.0);
    }

    /** Horizontal distance in blocks to the nearest revealed point on the line; 0
     *  without a path or player, effectively infinite while nothing is revealed. */
    private static double distance() {
        Minecraft client = Minecraft.getInstance();
        if (points.isEmpty() || client.player == null) return 0.0;
        Vec3 at = client.player.position();

        double best = Double.MAX_VALUE;
        // Only whole revealed points count. With none revealed, best stays at MAX_VALUE.
        int end = Math.min(points.size(), (int) unrolled);

        // Only every second point is checked.
        for (int n = 0; n < end; n += 2) {
            Vec3 p = points.get(n);
            // Compares squared horizontal distances and takes one square root at the end. Height
            // is ignored.
            best = Math.min(best, (p.x - at.x) * (p.x - at.x) + (p.z - at.z) * (p.z - at.z));
        }
        return Math.sqrt(best);
    }

    private static void draw(WorldRenderContext context) {
        // At least two points are needed to form a segment.
        if (points.size() < 2) return;

        Vec3 camera = context.camera().getPosition();
        Matrix4f matrix = context.positionMatrix();

        // Positions are camera-relative and go through the position matrix, so the
        // model-view stack is reset for the duration.
        var model = RenderSystem.getModelViewStack();
        model.pushMatrix();
        model.identity();
        RenderSystem.applyModelViewMatrix();

        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, RIBBON);
        RenderSystem.enableBlend();
        // Additive blending makes the ribbon glow, and dark texels add nothing. The depth test
        // still hides it behind terrain, but with the depth mask off it does not occlude anything
        // drawn after it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // Culling is off so the ribbon shows from below and whichever way the segment points.
        RenderSystem.disableCull();

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        // Each segment reads point n + 1, hence size - 1.
        int end = Math.min(points.size() - 1, (int) unrolled);
        float flow = -clock * FLOW;
        boolean any = false;

        for (int n = 0; n < end; n++) {
            Vec3 a = points.get(n);
            Vec3 b = points.get(n + 1);
            // Culled by the segment's start point only, against 72 squared, which is 5,184.
            if (a.distanceToSqr(camera) > SHOWN * SHOWN) continue;

            // Horizontal perpendicular to the segment, WIDTH long, so the ribbon lies flat.
            Vec3 side = new Vec3(b.z - a.z, 0, a.x - b.x).normalize().scale(WIDTH);
            Vec3 p = a.subtract(camera), q = b.subtract(camera);

            // Each segment spans a quarter of the texture. flow shifts it backwards over time, so
            // the pattern walks along the path.
            float v0 = n * 0.25F + flow, v1 = v0 + 0.25F;
            // Fades out over the last eight segments at the unrolling end.
            int alpha = (int) (200 * Math.min(1.0F, (end - n) / 8.0F));

            vertex(buffer, matrix, p.subtract(side), 0, v0, alpha);
            vertex(buffer, matrix, p.add(side), 1, v0, alpha);
            vertex(buffer, matrix, q.add(side), 1, v1, alpha);
            vertex(buffer, matrix, q.subtract(side), 0, v1, alpha);
            any = true;
        }
        // The builder still has to be ended when no quad was added, since buildOrThrow throws on
        // an empty buffer.
        if (any) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } else {
            buffer.build();
        }

        // Restores the render state changed above, then the model-view stack.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        model.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 at, float u, float v, int alpha) {
        buffer.addVertex(matrix, (float) at.x, (float) at.y, (float) at.z)
                .setUv(u, v)
                .setColor(255, 200, 120, alpha);
    }
}
