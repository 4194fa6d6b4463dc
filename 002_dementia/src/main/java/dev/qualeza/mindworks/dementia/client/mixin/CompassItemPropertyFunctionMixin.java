/*
 * Swaps the target a compass property function is constructed with for a wrapper. Each lookup
 * first asks the real target for its position. It then hands the level, the holder and that
 * position to LyingCompass.target, whose answer becomes the compass's target.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import dev.qualeza.mindworks.dementia.client.LyingCompass;

import net.minecraft.client.renderer.item.CompassItemPropertyFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Every compass asks its target through the lie. */
@Mixin(CompassItemPropertyFunction.class)
public abstract class CompassItemPropertyFunctionMixin {
	@ModifyVariable(method = "<init>(Lnet/minecraft/client/renderer/item/CompassItemPropertyFunction$CompassTarget;)V",
			at = @At("HEAD"), argsOnly = true)
	private static CompassItemPropertyFunction.CompassTarget mindworksDementia$lie(CompassItemPropertyFunction.CompassTarget real) {
		// The handler is static because it runs at the constructor's head, before the instance is
		// ready. The real target is captured by the lambda and still queried on every lookup.
		return (level, stack, holder) -> LyingCompass.target(level, holder, real.getPos(level, stack, holder));
	}
}
