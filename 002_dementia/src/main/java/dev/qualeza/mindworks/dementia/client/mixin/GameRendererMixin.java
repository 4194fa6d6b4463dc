package dev.qualeza.mindworks.dementia.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.qualeza.mindworks.dementia.client.TangleConfusion;
import dev.qualeza.mindworks.dementia.client.visual.TangleVisuals;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The Tangle's post passes and the turn smear, over the world once the mind's look is laid on it. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
	@Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V", at = @At("TAIL"))
	private void mindworksDementia$tangle(DeltaTracker delta, CallbackInfo ci) {
		TangleVisuals.render(delta);
		TangleConfusion.render(delta);
	}

	/** The field of view as the frame uses it, zoom included. */
	@ModifyReturnValue(method = "getFov(Lnet/minecraft/client/Camera;FZ)D", at = @At("RETURN"))
	private double mindworksDementia$fov(double fov) {
		return TangleVisuals.onFov(fov);
	}
}
