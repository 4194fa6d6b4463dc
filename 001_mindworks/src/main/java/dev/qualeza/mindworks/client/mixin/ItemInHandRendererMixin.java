/*
 * Adds two HEAD hooks to the in-hand renderItem. The first replaces the stack argument with
 * whatever SwordIllusion.displayed returns for the holding entity and that stack. The second
 * cancels the call when PhotoTextures.drawHeld reports it has drawn the stack itself.
 */
package dev.qualeza.mindworks.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.qualeza.mindworks.client.PhotoTextures;
import dev.qualeza.mindworks.client.SwordIllusion;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The item drawn in a hand: the sword illusion's stick, or a photo's print. */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {
    /**
     * Both hooks share this descriptor, so they hit the same renderItem overload.
     */
    private static final String RENDER_ITEM = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
            + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    @ModifyVariable(method = RENDER_ITEM, at = @At("HEAD"), argsOnly = true)
    private ItemStack mindworks$illusion(ItemStack stack, LivingEntity entity) {
        // The stack returned here replaces the argument for the rest of renderItem.
        return SwordIllusion.displayed(entity, stack);
    }

    @Inject(method = RENDER_ITEM, at = @At("HEAD"), cancellable = true)
    private void mindworks$photo(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                                 PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // When drawHeld returns true, it has already rendered into the given buffers at the given
        // light. Cancelling then skips the vanilla item draw entirely.
        if (PhotoTextures.drawHeld(pose, buffers, light, stack)) ci.cancel();
    }
}
