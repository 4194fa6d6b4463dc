package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.qualeza.mindworks.client.CameraMode;
import dev.qualeza.mindworks.client.MindShader;
import dev.qualeza.mindworks.client.PhotoCamera;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The world's frame: the mind's look is laid over it once drawn, then the shutters take it; the camera zooms the view. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V", at = @At("TAIL"))
    private void mindworks$composed(DeltaTracker delta, CallbackInfo ci) {
        MindShader.render(delta);
        CameraMode.capture();
        PhotoCamera.capture();
    }

    @ModifyReturnValue(method = "getFov(Lnet/minecraft/client/Camera;FZ)D", at = @At("RETURN"))
    private double mindworks$zoom(double fov) {
        return CameraMode.fov(fov);
    }
}
