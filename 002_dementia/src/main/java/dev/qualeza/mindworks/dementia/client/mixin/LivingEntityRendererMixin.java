/*
 * Swaps the texture a living entity's render type is built from, leaving the rest of getRenderType
 * as it is. The skin passes through two steps in turn: DiffusedAnimals first, then
 * StrangerInTheMirror on its result.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.qualeza.mindworks.dementia.client.DiffusedAnimals;
import dev.qualeza.mindworks.dementia.client.StrangerInTheMirror;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The skin a living entity is drawn with: washed for animals in the tangle, a stranger's on the player's own figure. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
	@ModifyExpressionValue(method = "getRenderType(Lnet/minecraft/world/entity/LivingEntity;ZZZ)Lnet/minecraft/client/renderer/RenderType;",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getTextureLocation(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/resources/ResourceLocation;"))
	private ResourceLocation mindworksDementia$skin(ResourceLocation texture, @Local(argsOnly = true) LivingEntity entity) {
		// The inner call runs first, so where both would change the texture, StrangerInTheMirror's
		// choice is the one drawn.
		return StrangerInTheMirror.texture(entity, DiffusedAnimals.texture(entity, texture));
	}
}
