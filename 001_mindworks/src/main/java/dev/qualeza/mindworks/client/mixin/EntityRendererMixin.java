/*
 * Overrides the shouldShowName result inside the base entity render. While CameraMode is active,
 * CameraMode.showsName decides for the entity being rendered. Otherwise the game's own answer
 * stands.
 */
package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.qualeza.mindworks.client.CameraMode;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** While the camera is up (the HUD hidden), only the names the camera shows are drawn. */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    @ModifyExpressionValue(method = "render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;shouldShowName(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean mindworks$cameraNames(boolean shown, @Local(argsOnly = true) Entity entity) {
        // While the camera is active the original value is ignored entirely. A name the game would
        // hide is still drawn if showsName allows it.
        return CameraMode.isActive() ? CameraMode.showsName(entity) : shown;
    }
}
