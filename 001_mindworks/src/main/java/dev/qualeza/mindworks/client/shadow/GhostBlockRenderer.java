/*
 * Draws a ghost for a block position, with the ghost found in GhostBlocks by position rather than
 * read from the block entity. The shown state and its block entity draw at the ghost's alpha.
 * While the ghost fades, the original state also draws at the complementary alpha, so the two
 * cross-fade. Baked models go through the model renderer, and block entities go through their own
 * renderers with a buffer source from faded. Partial alpha comes from wrapping vertex consumers in
 * AlphaConsumer.
 */
package dev.qualeza.mindworks.client.shadow;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.qualeza.mindworks.block.GhostBlockEntity;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Draws a ghost's shown state, together with its block entity, and while
 * fading also the original state it hides.
 */
public final class GhostBlockRenderer implements BlockEntityRenderer<GhostBlockEntity> {

    private final BlockRenderDispatcher blocks;
    private final BlockEntityRenderDispatcher entities;

    public GhostBlockRenderer(BlockEntityRendererProvider.Context context) {
        this.blocks = context.getBlockRenderDispatcher();
        this.entities = context.getBlockEntityRenderDispatcher();
    }

    @Override
    public void render(GhostBlockEntity entity, float tickDelta, PoseStack matrices,
                       MultiBufferSource consumers, int light, int overlay) {
        Level world = entity.getLevel();
        GhostBlocks.Ghost ghost = GhostBlocks.get(entity.getBlockPos());
        // Nothing is drawn when the entity has no level or no ghost is registered at its position.
        if (world == null || ghost == null) return;

        float alpha = ghost.alpha(tickDelta);
        draw(world, entity.getBlockPos(), ghost.shown, ghost.entity, alpha, tickDelta,
                matrices, consumers, light, overlay);
        // For example, at alpha 0.3 the shown state draws at 0.3 and the original at 0.7, with no
        // block entity.
        if (ghost.fading()) {
            draw(world, entity.getBlockPos(), ghost.original, null, 1f - alpha, tickDelta,
                    matrices, consumers, light, overlay);
        }
    }

    private void draw(Level world, BlockPos pos, BlockState state, @Nullable BlockEntity be,
                      float alpha, float tickDelta, PoseStack matrices,
                      MultiBufferSource consumers, int light, int overlay) {
        // Below 0.02 the draw is skipped; at 0.98 or above it uses the normal layers without alpha
        // scaling.
        if (state.isAir() || alpha <= 0.02f) return;
        boolean opaque = alpha >= 0.98f;

        // Only model-shaped states get baked quads; other shapes are drawn, if at all, by a block
        // entity renderer below.
        if (state.getRenderShape() == RenderShape.MODEL) {
            // Baked model quads go to the moving-block layers, translucent while fading.
            VertexConsumer buffer = opaque
                    ? consumers.getBuffer(ItemBlockRenderTypes.getMovingBlockRenderType(state))
                    : new AlphaConsumer(consumers.getBuffer(RenderType.translucentMovingBlock()), alpha);
            matrices.pushPose();
            // The seed from the state and position keeps the same model variant from frame to
            // frame.
            blocks.getModelRenderer().tesselateBlock(world, blocks.getBlockModel(state),
                    state, pos, matrices, buffer, true, RandomSource.create(),
                    state.getSeed(pos), overlay);
            matrices.popPose();
        }

        // A nested GhostBlockEntity gets no renderer, so this renderer is never re-entered from
        // here.
        BlockEntityRenderer<BlockEntity> ber = be == null || be instanceof GhostBlockEntity
                ? null : entities.getRenderer(be);
        if (ber != null) {
            ber.render(be, tickDelta, matrices,
                    opaque ? consumers : faded(consumers, alpha), light, overlay);
        }
    }

    /**
     * Swaps the solid and cutout entity layers of the listed atlases for a
     * translucent twin over the same texture and scales vertex alpha;
     * other render types keep their layer.
     */
    private static Map<RenderType, RenderType> translucent;

    /**
     * Atlases whose solid and cutout entity layers are mapped to a translucent twin in faded.
     */
    private static final List<ResourceLocation> ATLASES = List.of(
            TextureAtlas.LOCATION_BLOCKS,
            Sheets.CHEST_SHEET,
            Sheets.SIGN_SHEET,
            Sheets.BED_SHEET,
            Sheets.SHULKER_SHEET,
            Sheets.DECORATED_POT_SHEET
    );

    public static MultiBufferSource faded(MultiBufferSource consumers, float alpha) {
        // Built lazily on first use and keyed by identity, so a lookup only matches the exact
        // RenderType instances stored here.
        if (translucent == null) {
            translucent = new IdentityHashMap<>();
            for (ResourceLocation atlas : ATLASES) {
                RenderType twin = RenderType.entityTranslucent(atlas);
                translucent.put(RenderType.entitySolid(atlas), twin);
                translucent.put(RenderType.entityCutout(atlas), twin);
                translucent.put(RenderType.entityCutoutNoCull(atlas), twin);
            }
        }
        // Every requested layer is wrapped, so alpha scales even when the type has no mapping and
        // keeps its own layer.
        return renderType -> new AlphaConsumer(
                consumers.getBuffer(translucent.getOrDefault(renderType, renderType)), alpha);
    }

    @Override
    public int getViewDistance() {
        // Render distance in chunks times 16, converted to blocks.
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
    }

    /**
     * Passes every vertex element through unchanged except alpha, which is multiplied and
     * truncated: at alpha 0.5, 255 becomes 127.
     */
    private record AlphaConsumer(VertexConsumer inner, float alpha) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int a) {
            inner.setColor(red, green, blue, (int) (a * alpha));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            inner.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }
}
