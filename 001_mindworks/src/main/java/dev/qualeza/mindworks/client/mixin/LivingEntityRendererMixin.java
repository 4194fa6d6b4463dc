/*
 * Draws a fading living entity's model see-through by changing two arguments inside render. The
 * translucent flag of the getRenderType request is forced on, and the alpha byte of the color
 * passed to renderToBuffer is replaced. Both changes ask fade. fade answers only for the entity
 * EntityFades records as being rendered and returns -1 otherwise. A -1 leaves both vanilla values
 * untouched.
 */
package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.qualeza.mindworks.client.EntityFades;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** A fading entity's model is drawn see-through, at the alpha its fade gives. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    /**
     * Both argument hooks share this descriptor, so they apply to the same render overload.
     */
    private static final String RENDER =
            "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    @ModifyArg(method = RENDER, index = 2, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getRenderType(Lnet/minecraft/world/entity/LivingEntity;ZZZ)Lnet/minecraft/client/renderer/RenderType;"))
    private boolean mindworks$fadeType(boolean translucent, @Local(argsOnly = true) LivingEntity entity,
                                       @Local(argsOnly = true, ordinal = 1) float partialTick) {
        // Index 2 is the translucent flag of getRenderType. Any fade of zero or more turns it on,
        // so the render type can blend the alpha written into the color below.
        return translucent || fade(entity, partialTick) >= 0;
    }

    @ModifyArg(method = RENDER, index = 4, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"))
    private int mindworks$fadeColor(int color, @Local(argsOnly = true) LivingEntity entity,
                                    @Local(argsOnly = true, ordinal = 1) float partialTick) {
        float alpha = fade(entity, partialTick);
        // The alpha is scaled to 0–255 and placed in the top byte, while the low 24 color bits are
        // kept. Shifts and & bind tighter than |, so this reads as (a << 24) | (color & 0xFFFFFF).
        // For example, alpha 0.5 rounds 127.5 to 128, turning 0xFFFFFFFF into 0x80FFFFFF.
        return alpha < 0 ? color : Math.round(alpha * 255) << 24 | color & 0xFFFFFF;
    }

    /** The fade of the entity whose render pass is running; -1 for none. */
    private static float fade(LivingEntity entity, float partialTick) {
        return EntityFades.isRendering(entity) ? EntityFades.alpha(entity, partialTick) : -1;
    }
}
