package dev.qualeza.mindworks.dementia.client.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.dementia.client.TangleHouses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Holes in the walls of the house copies. Each nearby copy gets a few patches
 * of black cubes drawn over some of its blocks; a copy's holes are forgotten
 * once it is out of range.
 */
final class Holes {
    /**
     * In blocks from the player.
     */
    private static final double RANGE = 48;
    private static final int MAX_HOLES = 3;

    /** copy id -> the blocks covered by holes */
    private static final Map<Long, List<BlockPos>> HOLES = new HashMap<>();

    private static int wait;

    private Holes() {
    }

    static void init() {
        WorldRenderEvents.AFTER_TRANSLUCENT.register(Holes::draw);
    }

    static void tick(Minecraft client) {
        if (!TangleVisuals.active()) {
            HOLES.clear();
            return;
        }
        if (client.isPaused()) return;
        // wait starts at 0, so the first active tick runs at once. After that the holes are
        // checked once every 20 ticks.
        if (--wait > 0) return;
        wait = 20;

        RandomSource random = client.level.getRandom();

        List<Long> near = TangleHouses.copiesNear(client.player.position(), RANGE);
        // Removes the entries of copies that are no longer near. If one comes back into range, it
        // gets fresh holes.
        HOLES.keySet().retainAll(near);  // far copies are forgotten

        for (long id : near) {
            Map<BlockPos, BlockState> blocks = TangleHouses.copyBlocks(id);
            if (blocks == null || blocks.isEmpty()) continue;

            List<BlockPos> holes = HOLES.get(id);
            if (holes == null) {
                holes = punch(blocks, random);
                HOLES.put(id, holes);
            }
            // a hole vanishes with its wall block
            holes.removeIf(pos -> !blocks.containsKey(pos));
        }
    }

    private static List<BlockPos> punch(Map<BlockPos, BlockState> blocks, RandomSource random) {
        List<BlockPos> keys = new ArrayList<>(blocks.keySet());
        List<BlockPos> holes = new ArrayList<>();

        // 1 to MAX_HOLES seeds, so 1 to 3.
        int count = 1 + random.nextInt(MAX_HOLES);
        for (int h = 0; h < count; h++) {
            // keys is never empty here, because the caller skips copies with no blocks.
            BlockPos seed = keys.get(random.nextInt(keys.size()));
            holes.add(seed);

            // a few neighbours too, so it reads as a hole in the wall, not a panel
            Direction a = Direction.getRandom(random);
            Direction b = Direction.getRandom(random);
            // a and b can be equal or opposite. When they are opposite, the corner cell is the
            // seed itself and the contains check skips it. Cells the copy does not have are never
            // added.
            for (BlockPos pos : List.of(seed.relative(a), seed.relative(b), seed.relative(a).relative(b))) {
                if (blocks.containsKey(pos) && !holes.contains(pos)) holes.add(pos);
            }
        }
        return holes;
    }

    private static void draw(WorldRenderContext context) {
        // With no holes, none of the render state is touched.
        if (HOLES.isEmpty() || !TangleVisuals.active()) return;

        Vec3 camera = context.camera().getPosition();
        Matrix4f matrix = context.positionMatrix();
        // Vertices go through the frame's matrix, so the model-view stack is set to identity for
        // the draw and popped after it.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Holes are opaque black, so no blending.
        RenderSystem.disableBlend();
        // Cull is off so every face shows whatever its winding; it is turned back on after the
        // draw.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();

        // black cubes a hair wider than the blocks, so the hole faces
        // do not z-fight with the wall faces under them
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);

        for (Map.Entry<Long, List<BlockPos>> entry : HOLES.entrySet()) {
            // Each copy has its own frame. Block positions are taken relative to the frame's pivot
            // before its matrix is applied.
            TangleHouses.Frame frame = TangleHouses.frame(entry.getKey());
            Matrix4f turned = frame.matrix(matrix, camera);

            for (BlockPos pos : entry.getValue()) {
                cube(buffer, turned, (float) (pos.getX() - frame.pivot().x),
                        (float) (pos.getY() - frame.pivot().y),
                        (float) (pos.getZ() - frame.pivot().z));
            }
        }

        // All copies are drawn in one buffer with one draw call. Once every hole list is emptied
        // there is no quad, and build gives null where buildOrThrow would throw.
        MeshData built = buffer.build();
        if (built != null) BufferUploader.drawWithShader(built);
        RenderSystem.enableCull();
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** a cube covering one block cell, pushed out by 0.005 so its faces sit just outside the block's */
    private static void cube(BufferBuilder b, Matrix4f m, float x0, float y0, float z0) {
        // A cell at x0 = 3 spans 2.995 to 4.005, so it is 1.01 wide.
        float x = x0 - 0.005F, y = y0 - 0.005F, z = z0 - 0.005F;
        float X = x0 + 1.005F, Y = y0 + 1.005F, Z = z0 + 1.005F;
        quad(b, m, x, y, z, X, y, z, X, Y, z, x, Y, z);
        quad(b, m, x, y, Z, X, y, Z, X, Y, Z, x, Y, Z);
        quad(b, m, x, y, z, x, y, Z, x, Y, Z, x, Y, z);
        quad(b, m, X, y, z, X, y, Z, X, Y, Z, X, Y, z);
        quad(b, m, x, y, z, X, y, z, X, y, Z, x, y, Z);
        quad(b, m, x, Y, z, X, Y, z, X, Y, Z, x, Y, Z);
    }

    private static void quad(BufferBuilder b, Matrix4f m, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) {
        b.addVertex(m, x1, y1, z1).setColor(0, 0, 0, 255);
        b.addVertex(m, x2, y2, z2).setColor(0, 0, 0, 255);
        b.addVertex(m, x3, y3, z3).setColor(0, 0, 0, 255);
        b.addVertex(m, x4, y4, z4).setColor(0, 0, 0, 255);
    }
}
