package dev.qualeza.mindworks.dementia.client.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.dementia.client.TangleHouses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Parts of each nearby pocket house copy are drawn as broken.
 *
 * Once the player is more than 20 blocks away from a copy, some of its solid blocks are covered with the missing
 * texture or a flat colour. The further away, the more of the house is broken.
 */
final class Unloaded {
    private Unloaded() {}

    /** Number of broken blocks to add or remove per check */
    private static final int STEP = 12;

    /** Distance ranges for finding copies and scaling how broken they are */
    private static final double RANGE = 96.0, CLEAR = 20.0, BROKEN = 70.0;

    /** Most broken a pocket house copy will get, 0 to 1 */
    private static final float MOST = 0.6F;

    /**
     * Outskirts of the tangle, how far from the home cell the player has to be.
     *
     * Beyond this distance every house copy stays at least this broken.
     */
    private static final double OUTSKIRTS = 160.0;
    private static final float OUTSKIRTS_FLOOR = 0.15F;

    /**
     * Counts down once per unpaused tick. It starts at 0, so the first active tick runs a check at
     * once.
     */
    private static int wait;

    /** Broken blocks for each nearby pocket house copy. */
    private static final Map<Long, Map<BlockPos, BlockState>> BROKEN_BLOCKS = new HashMap<>();

    static void init ()
    {
        WorldRenderEvents.AFTER_TRANSLUCENT.register(Unloaded::draw);
    }

    static void tick (Minecraft client)
    {
        if (!TangleVisuals.active()) {
            /* If the player has gone outside then lose all of the brokenness everywhere */
            BROKEN_BLOCKS.clear();
            return;
        }
        else if (client.isPaused() || --wait > 0)
            return;

        // Checks run at most every 10 unpaused ticks. Paused ticks leave the countdown alone
        // because the pause test comes first.
        wait = 10;
        final RandomSource random = client.level.getRandom();
        final var player = client.player.position();
        final var near = TangleHouses.copiesNear(player, RANGE);
        // Copies that left RANGE lose their broken list and come back whole if the player returns.
        BROKEN_BLOCKS.keySet().retainAll(near);

        for (long key : near) {
            final var blocks = TangleHouses.copyBlocks(key);
            final var box = TangleHouses.copyBox(key);

            if (blocks == null || box == null)
                continue;

            final var broken = BROKEN_BLOCKS.computeIfAbsent(key, k -> new LinkedHashMap<>());
            // An entry is dropped when its block changed or vanished. A missing block gives null,
            // which never equals the stored state. The compare is by identity.
            broken.entrySet().removeIf(entry -> blocks.get(entry.getKey()) != entry.getValue());
            // This is the distance to the nearest point of the copy's box, so it is 0 while the
            // player is inside it.
            final double distance = Math.sqrt(box.distanceToSqr(player));

            /* Past CLEAR a house gets more and more broken, up to MOST at BROKEN */
            float target = MOST * (float) Math.max(0.0, Math.min(1.0, (distance - CLEAR) / (BROKEN - CLEAR)));
            // Asked only with a copy near, so only once a region has arrived.
            final double fromHome = Math.sqrt(client.player.blockPosition()
                                                           .distSqr(TangleHouses.cellCenter(0, 0)));
            // Beyond OUTSKIRTS from the home cell, even a nearby copy is at least OUTSKIRTS_FLOOR
            // broken.
            if (fromHome > OUTSKIRTS)
                target = Math.max(target, OUTSKIRTS_FLOOR);

            /* Clarity scales the brokenness down */
            target *= 1.0F - Clarity.strength();
            // Rounds down. For example, 45 blocks away gives 0.6 * (25 / 50) = 0.3, and with 200
            // blocks that wants 60. Full Clarity makes it 0.
            final int want = (int) (target * blocks.size());

            /*
             * Compare the amount in the broken list with how many are wanted.
             *
             * If it needs more than it has then pick random blocks from the house, but if it has more than it needs then start removing them.
             */
            if (broken.size() < want) {
                // Picks are drawn without repeats from a fresh list each check. A non-solid or
                // already-broken pick still uses one of the STEP tries, so fewer than STEP may be
                // added.
                final List<BlockPos> whole = new ArrayList<>(blocks.keySet());

                for (int i = 0; i < STEP && broken.size() < want && !whole.isEmpty(); i++) {
                    final BlockPos pos = whole.remove(random.nextInt(whole.size()));
                    final var state = blocks.get(pos);
                    /* Only put the solid blocks in that need to be broken */
                    if (state.isSolidRender(client.level, pos)) {
                        broken.put(pos, state);
                    }
                }
            }
            else {
                // The map keeps insertion order, so the oldest broken blocks are mended first.
                final Iterator<Map.Entry<BlockPos, BlockState>> it = broken.entrySet().iterator();

                for (int i = 0; i < STEP && broken.size() > want && it.hasNext(); i++) {
                    it.next();
                    it.remove();
                }
            }
        }
    }

    /** Draw the broken blocks */
    private static void draw (WorldRenderContext context)
    {
        if (BROKEN_BLOCKS.isEmpty() || !TangleVisuals.active())
            return;

        final Vec3 camera = context.camera().getPosition();
        final Matrix4f matrix = context.positionMatrix();
        // The frame matrix is built from the context's position matrix, so the model-view stack is
        // set to identity for these draws and restored at the end.
        final Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.disableBlend();
        // Faces are drawn whichever way their corners wind.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();

        final TextureAtlasSprite missing = Minecraft.getInstance()
                                                    .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                                                    .apply(MissingTextureAtlasSprite.getLocation());

        /* Half of the broken blocks (by position hash) get the missing texture, the rest a flat colour of what they are */
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        final BufferBuilder textured = Tesselator.getInstance()
                                                 .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        boolean any = false;

        for (var copy : BROKEN_BLOCKS.entrySet()) {
            final TangleHouses.Frame frame = TangleHouses.frame(copy.getKey());
            // Block corners are placed relative to the frame's pivot, and this matrix turns them
            // into place for that copy.
            final Matrix4f turned = frame.matrix(matrix, camera);

            for (BlockPos pos : copy.getValue()
                                     .keySet()) {
                // The low bit of the position hash is fixed per position, so a block keeps the
                // same look between frames.
                if ((pos.hashCode() & 1) == 0) {
                    cube(textured, turned, pos, frame.pivot(), missing, -1);
                    any = true;
                }
            }
        }

        // An empty buffer would throw in buildOrThrow. The builder is still ended so the next
        // begin can start.
        if (any)
            BufferUploader.drawWithShader(textured.buildOrThrow());
        else
            textured.build();

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        final BufferBuilder flat = Tesselator.getInstance()
                                             .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        any = false;

        for (var copy : BROKEN_BLOCKS.entrySet()) {
            final TangleHouses.Frame frame = TangleHouses.frame(copy.getKey());
            final Matrix4f turned = frame.matrix(matrix, camera);

            for (var entry : copy.getValue()
                                  .entrySet()) {
                if ((entry.getKey()
                          .hashCode() & 1) != 0) {
                    // The map colour is taken as 0xRRGGBB.
                    cube(flat, turned, entry.getKey(), frame.pivot(), null, entry.getValue()
                                                                                 .getBlock()
                                                                                 .defaultMapColor().col);
                    any = true;
                }
            }
        }

        if (any)
            BufferUploader.drawWithShader(flat.buildOrThrow());
        else
            flat.build();

        RenderSystem.enableCull();
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Add one broken block to the builder, either with uv coordinates from a texture or as a flat colour.
     *
     * Each vertex gets its position, then its uv when textured, then its colour.
     */
    private static void cube (BufferBuilder b, Matrix4f m, BlockPos pos, Vec3 pivot, TextureAtlasSprite sprite, int rgb)
    {
        // Each corner sits 0.005 outside the block. For example, a block at x = 10 with pivot 0
        // spans 9.995 to 11.005, which covers the real faces.
        final float x = (float) (pos.getX() - pivot.x) - 0.005f, y = (float) (pos.getY() - pivot.y) - 0.005f,
                    z = (float) (pos.getZ() - pivot.z) - 0.005f;
        final float X = x + 1.01f, Y = y + 1.01f, Z = z + 1.01f;

        /* Six faces, each as four corners, with a fixed shade per face */
        final float[][] faces = {{x, y, z, x, Y, z, X, Y, z, X, y, z}, {x, y, Z, X, y, Z, X, Y, Z, x, Y, Z},
                                 {x, y, z, x, y, Z, x, Y, Z, x, Y, z}, {X, y, z, X, Y, z, X, Y, Z, X, y, Z},
                                 {x, y, z, X, y, z, X, y, Z, x, y, Z}, {x, Y, z, x, Y, Z, X, Y, Z, X, Y, z}};
        // Shade per face in order: -z, +z, -x, +x, bottom, top.
        final float[] shade = {0.8F, 0.8F, 0.6F, 0.6F, 0.5F, 1.0F};

        for (int f = 0; f < faces.length; f++) {
            final float[] q = faces[f];
            // Textured faces start from white so the sprite keeps its own colours under the shade.
            int r = sprite != null ? 255 : rgb >> 16 & 0xFF,
                g = sprite != null ? 255 : rgb >> 8 & 0xFF,
                bl = sprite != null ? 255 : rgb & 0xFF;
            r = (int) (r * shade[f]);
            g = (int) (g * shade[f]);
            bl = (int) (bl * shade[f]);

            for (int v = 0; v < 4; v++) {
                final var vertex = b.addVertex(m, q[v * 3], q[v * 3 + 1], q[v * 3 + 2]);
                if (sprite != null)
                    vertex.setUv(v == 0 || v == 1 ? sprite.getU0() : sprite.getU1(), v == 0 || v == 3 ? sprite.getV1() : sprite.getV0());
                vertex.setColor(r, g, bl, 255);
            }
        }
    }
}
