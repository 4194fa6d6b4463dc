// Stand-in for Minecraft's ItemFrameRenderer: the framed item, drawn by the item renderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemFrameRenderer<T extends ItemFrame> extends EntityRenderer<T> {
    private final ItemRenderer itemRenderer = new ItemRenderer();

    public ItemFrameRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        super.render(entity, yaw, partialTick, poseStack, buffers, light);
        if (!entity.getItem().isEmpty()) {
            // Only the item is drawn, unplaced, unlike Minecraft, which also draws the frame and
            // turns the item by the frame's rotation.
            itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                    poseStack, buffers, entity.level(), entity.getId());
        }
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    }
}
