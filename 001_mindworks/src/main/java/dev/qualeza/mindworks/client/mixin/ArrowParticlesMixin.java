/*
 * Stops an arrow's particle method from running when FriendRecognition reports the arrow's owner
 * as a stranger. Other arrows run it normally.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.FriendRecognition;

import net.minecraft.world.entity.projectile.Arrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Strangers' arrows show no effect swirl. Yours stay normal. */
@Mixin(Arrow.class)
public abstract class ArrowParticlesMixin {
    /**
     * Injecting at HEAD as cancellable lets the hook skip the whole method, so no partial burst is
     * drawn.
     */
    @Inject(method = "makeParticle(I)V", at = @At("HEAD"), cancellable = true)
    private void mindworks$noStrangerSwirl(int amount, CallbackInfo ci) {
        if (FriendRecognition.isStranger(((Arrow) (Object) this).getOwner())) ci.cancel();
    }
}
