/*
 * Wraps the renderStatic call that draws the item held in an item frame. PhotoTextures.drawFramed
 * is tried first, with the frame's pose, buffers, light and stack. When it returns true, the
 * normal item render is skipped. When it returns false, the original renderStatic runs with every
 * argument passed through unchanged.
 */
package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.qualeza.mindworks.client.PhotoTextures;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A framed photo is drawn as its print rather than as paper. */
@Mixin(ItemFrameRenderer.class)
public abstract class ItemFrameRendererMixin {
    @WrapOperation(method = "render(Lnet/minecraft/world/entity/decoration/ItemFrame;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic(Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemDisplayContext;IILcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;I)V"))
    private void mindworks$photo(ItemRenderer renderer, ItemStack stack, ItemDisplayContext context, int light, int overlay,
                                 PoseStack pose, MultiBufferSource buffers, Level level, int seed, Operation<Void> original) {
        // The display context, overlay, level and seed matter only to the original call.
        // drawFramed works in the pose the frame renderer has already set up at this point.
        if (!PhotoTextures.drawFramed(pose, buffers, light, stack)) {
            original.call(renderer, stack, context, light, overlay, pose, buffers, level, seed);
        }
    }
}
