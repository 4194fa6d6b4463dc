package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.dementia.net.TanglePathPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Draws a received Tangle path as debug lines while the player is in the Tangle.
 */
public final class TanglePathDebug {

    /** Move kind to an RGB colour. */
    private static final int[] COLOURS = {
        0x00FFFFFF,
        0x0040FF40,
        0x00FFE040,
        0x0040A0FF,
        0x00FF4040
    };

    private static TanglePathPayload path;

    private TanglePathDebug() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(TanglePathPayload.ID, TanglePathDebug::onPayload);
        WorldRenderEvents.AFTER_TRANSLUCENT.register(TanglePathDebug::draw);
    }

    private static void onPayload(TanglePathPayload payload, ClientPlayNetworking.Context context) {
        path = payload;
    }

    private static void draw(WorldRenderContext context) {
        // These returns come before any render state is changed, so nothing needs restoring on
        // them.
        if (path == null || path.nodes().isEmpty()) {
            return;
        }
        if (!TangleShadows.inTangle(context.world())) {
            return;
        }

        Vec3 camera = context.camera().getPosition();
        Matrix4f matrix = context.positionMatrix();

        // Draw with an identity model view; the position matrix carries the transform.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Depth testing is off so the path shows through blocks; it is turned back on after the
        // draw.
        RenderSystem.disableDepthTest();
        RenderSystem.lineWidth(3.0F);

        BufferBuilder buffer = Tesselator.getInstance()
            .begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

        List<Long> nodes = path.nodes();
        for (int i = 0; i < nodes.size(); i++) {
            // Positions are made camera-relative here, so the values stay small before line()
            // casts them to float.
            Vec3 at = centre(nodes.get(i)).subtract(camera);
            // Nodes already passed are grey; the rest take their move's colour.
            int colour = i <= path.next() - 1
                ? 0x00707070 : COLOURS[path.moves()[i]];

            if (i > 0) {
                Vec3 from = centre(nodes.get(i - 1)).subtract(camera);
                int step = path.moves()[i];
                if (step == 4) {
                    // An upward move is drawn as a rise, then a crossing.
                    Vec3 top = new Vec3(from.x, at.y, from.z);
                    line(buffer, matrix, from, top, colour);
                    line(buffer, matrix, top, at, colour);
                } else {
                    line(buffer, matrix, from, at, colour);
                }
            }

            // A small cross marks every node; the next one also gets a vertical line.
            double arm = 0.1;
            line(buffer, matrix, at.add(-arm, 0, 0), at.add(arm, 0, 0), colour);
            line(buffer, matrix, at.add(0, 0, -arm), at.add(0, 0, arm), colour);
            // No node gets this line if next() is at or past the end of the list.
            if (i == path.next()) {
                line(buffer, matrix, at, at.add(0, 1.2, 0), 0x00FFFFFF);
            }
        }

        // The goal is marked with an X and a pillar.
        Vec3 goal = centre(path.goal()).subtract(camera);
        int goalColour = path.reaches() ? 0x00FF40FF : 0x00FF9020;
        line(buffer, matrix, goal.add(-0.5, 0, -0.5), goal.add(0.5, 0, 0.5), goalColour);
        line(buffer, matrix, goal.add(-0.5, 0, 0.5), goal.add(0.5, 0, -0.5), goalColour);
        line(buffer, matrix, goal, goal.add(0, 2.0, 0), goalColour);

        // This is never empty: the goal always adds 3 lines, which is 6 vertices.
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.lineWidth(1.0F);
        RenderSystem.enableDepthTest();

        // This pop must match the push above, and the model view is reapplied after it.
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** The bottom centre of the packed block position, lifted slightly. */
    private static Vec3 centre(long packed) {
        BlockPos pos = BlockPos.of(packed);
        // For example, block (2, 64, -3) gives (2.5, 64.15, -2.5).
        return Vec3.atBottomCenterOf(pos).add(0, 0.15, 0);
    }

    /** Adds one line segment as a pair of fully opaque vertices. */
    private static void line(BufferBuilder buffer, Matrix4f matrix, Vec3 from, Vec3 to, int rgb) {
        // The colours have no alpha byte, so 0x0040FF40 becomes 0xFF40FF40.
        buffer.addVertex(matrix, (float) from.x, (float) from.y, (float) from.z)
            .setColor(0xFF000000 | rgb);
        buffer.addVertex(matrix, (float) to.x, (float) to.y, (float) to.z)
            .setColor(0xFF000000 | rgb);
    }
}
