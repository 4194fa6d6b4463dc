/*
 * Makes isCritArrow report false for arrows whose owner FriendRecognition calls a stranger. For
 * every other arrow the method runs as normal.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.FriendRecognition;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Strangers' arrows never count as critical, so they show no crit trail. Yours stay normal. */
@Mixin(AbstractArrow.class)
public abstract class PersistentProjectileParticlesMixin {
    /**
     * Setting the return value at HEAD skips the real method. The stored crit flag is unchanged;
     * only what callers read changes.
     */
    @Inject(method = "isCritArrow()Z", at = @At("HEAD"), cancellable = true)
    private void mindworks$noStrangerCrit(CallbackInfoReturnable<Boolean> cir) {
        if (FriendRecognition.isStranger(((AbstractArrow) (Object) this).getOwner())) cir.setReturnValue(false);
    }
}
