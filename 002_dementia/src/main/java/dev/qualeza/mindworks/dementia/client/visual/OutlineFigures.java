package dev.qualeza.mindworks.dementia.client.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.client.Clarity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Faint outlined stick figures standing at a distance, turned toward the
 * camera. There are as many as CrowdThatLeaves counts; one that gets too close
 * or too far fades out and reappears somewhere else.
 */
final class OutlineFigures {
    /**
     * Distances are in blocks. Figures are placed 28 to 56 away and leave when closer than 16 or
     * farther than 84.
     */
    private static final double NEAR = 16.0;
    private static final double MIN_FAR = 28.0;
    private static final double MAX_FAR = 56.0;
    /**
     * Thickness of each outline bar, in blocks.
     */
    private static final float LINE = 0.035f;
    
    // each part as a rectangle:
    // xMin, xMax, yMin and yMax, in blocks
    private static final float[][] PARTS = {
            {-0.25f, 0.25f, 1.5f, 2.0f},    // head
            {-0.25f, 0.25f, 0.75f, 1.5f},   // torso
            {-0.50f, -0.25f, 0.8f, 1.5f},   // arm
            {0.25f, 0.50f, 0.8f, 1.5f},     // arm
            {-0.25f, 0.00f, 0.0f, 0.75f},   // leg
            {0.00f, 0.25f, 0.0f, 0.75f},    // leg
    };

    private static final class Figure {
        Vec3 pos;
        /**
         * Opacity runs from 0 to 1. It starts at 0, so a new figure fades in.
         */
        float alpha;
        boolean leaving;

        Figure(Vec3 pos) {
            this.pos = pos;
        }
    }

    private static final List<Figure> FIGURES = new ArrayList<>();

    private OutlineFigures() {
    }

    static void init() {
        WorldRenderEvents.AFTER_TRANSLUCENT.register(OutlineFigures::draw);
    }

    static void tick(Minecraft client) {
        if (!TangleVisuals.active()) {
            FIGURES.clear();
            return;
        }
        if (client.isPaused()) return;

        RandomSource random = client.level.getRandom();
        Vec3 player = client.player.position();
        int wanted = CrowdThatLeaves.count();

        while (FIGURES.size() < wanted) FIGURES.add(new Figure(place(client, player, random)));
        while (FIGURES.size() > wanted) FIGURES.remove(FIGURES.size() - 1);

        for (Figure figure : FIGURES) {
            double distance = figure.pos.distanceTo(player);

            // fade out a figure the player came too close to, or left too far behind
            if (distance < NEAR || distance > MAX_FAR + 28) figure.leaving = true;

            if (figure.leaving) {
                // Fading out takes about 34 ticks at 0.03 per tick.
                figure.alpha = Math.max(0.0f, figure.alpha - 0.03f);
                // Once fully faded, the figure is moved to a new spot and fades in again.
                if (figure.alpha <= 0) {
                    figure.pos = place(client, player, random);
                    figure.leaving = false;
                }
            } else {
                // Fading in takes 100 ticks at 0.01 per tick.
                figure.alpha = Math.min(1.0f, figure.alpha + 0.01f);
            }
        }
    }

    /** On the ground, at a random spot between MIN_FAR and MAX_FAR from the player. */
    private static Vec3 place(Minecraft client, Vec3 player, RandomSource random) {
        // The direction is uniform. The distance is uniform between MIN_FAR and MAX_FAR.
        double angle = random.nextDouble() * (float) (Math.PI * 2);
        double far = Mth.lerp(random.nextDouble(), MIN_FAR, MAX_FAR);
        int x = Mth.floor(player.x + Math.cos(angle) * far);
        int z = Mth.floor(player.z + Math.sin(angle) * far);
        // Height of the first free block above the column's motion-blocking surface, so the feet
        // stand on top.
        int y = client.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Centre of the block column.
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    private static void draw(WorldRenderContext context) {
        if (FIGURES.isEmpty() || !TangleVisuals.active()) return;

        Vec3 camera = context.camera().getPosition();
        // vertices are camera relative and go through the position matrix; the
        // model-view stack is reset to identity while drawing
        Matrix4f matrix = context.positionMatrix();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Cull is off so the flat quads show from either side; it is turned back on after the
        // draw.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();  // hidden behind terrain and walls

        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // Same Clarity fade as the post effects.
        float fade = 1.0f - Clarity.strength();

        for (Figure figure : FIGURES) {
            // facing the player on the flat, so the stick man turns toward them
            Vec3 to = camera.subtract(figure.pos).multiply(1, 0, 1).normalize();
            // to rotated a quarter turn in the horizontal plane. PARTS x values scale along it.
            Vec3 side = new Vec3(-to.z, 0, to.x);  // perpendicular, in plan
            // Opacity is 0 to 200. For example, figure.alpha 0.5 and fade 0.8 give 80.
            int alpha = (int) (200 * figure.alpha * fade);

            // Feet are taken relative to the camera, because the position matrix works in
            // camera-relative space.
            for (float[] part : PARTS) outline(b, matrix, figure.pos.subtract(camera), side, part, alpha);
        }

        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** The four sides of one rectangular part, drawn as thin quads. */
    private static void outline(BufferBuilder b, Matrix4f m, Vec3 feet, Vec3 side, float[] part, int alpha) {
        float x0 = part[0], x1 = part[1], y0 = part[2], y1 = part[3];
        // The bars lie inside the rectangle's edges. The head's bottom bar covers y 1.5 to 1.535.
        bar(b, m, feet, side, x0, x1, y0, y0 + LINE, alpha);  // bottom
        bar(b, m, feet, side, x0, x1, y1 - LINE, y1, alpha);  // top
        bar(b, m, feet, side, x0, x0 + LINE, y0, y1, alpha);  // left
        bar(b, m, feet, side, x1 - LINE, x1, y0, y1, alpha);  // right
    }

    private static void bar(BufferBuilder b, Matrix4f m, Vec3 feet, Vec3 side,
                            float x0, float x1, float y0, float y1, int alpha) {
        // A flat quad in the figure's vertical plane, facing the camera
        Vec3 a = feet.add(side.scale(x0));
        Vec3 c = feet.add(side.scale(x1));

        b.addVertex(m, (float) a.x, (float) (a.y + y0), (float) a.z).setColor(225, 215, 220, alpha);
        b.addVertex(m, (float) c.x, (float) (c.y + y0), (float) c.z).setColor(225, 215, 220, alpha);
        b.addVertex(m, (float) c.x, (float) (c.y + y1), (float) c.z).setColor(225, 215, 220, alpha);
        b.addVertex(m, (float) a.x, (float) (a.y + y1), (float) a.z).setColor(225, 215, 220, alpha);
    }
}
