/*
 * Gives CameraMode first refusal on every scroll event. It receives the vertical offset, and a
 * true return cancels onScroll so the game's own scroll handling does not run.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.CameraMode;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The wheel zooms the raised camera instead of changing the held item. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    @Inject(method = "onScroll(JDD)V", at = @At("HEAD"), cancellable = true)
    private void mindworks$zoom(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (CameraMode.scroll(yOffset)) ci.cancel();
    }
}
