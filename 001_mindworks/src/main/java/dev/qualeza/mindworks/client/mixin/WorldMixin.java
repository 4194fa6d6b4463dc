/*
 * Hooks Level's rain and thunder getters at return. On client levels only, the result becomes the
 * larger of the real value and the matching Distortions value for the same partial tick.
 */
package dev.qualeza.mindworks.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Client-side rain and thunder levels are raised to the distortion's levels,
 *  never lowered: the real weather always wins the max. */
@Mixin(net.minecraft.world.level.Level.class)
public abstract class WorldMixin {
    @org.spongepowered.asm.mixin.injection.Inject(method = "getRainLevel(F)F", at = @org.spongepowered.asm.mixin.injection.At("RETURN"), cancellable = true)
    private void mindworks$rain(float delta, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Float> cir) {
        // Server levels keep the real weather. For example, real rain 0.2 and distortion 0.7
        // return 0.7, while real 0.9 and distortion 0.7 return 0.9.
        if (((net.minecraft.world.level.Level) (Object) this).isClientSide)
            cir.setReturnValue(Math.max(cir.getReturnValue(), dev.qualeza.mindworks.client.Distortions.rain(delta)));
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "getThunderLevel(F)F", at = @org.spongepowered.asm.mixin.injection.At("RETURN"), cancellable = true)
    private void mindworks$thunder(float delta, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Float> cir) {
        if (((net.minecraft.world.level.Level) (Object) this).isClientSide)
            cir.setReturnValue(Math.max(cir.getReturnValue(), dev.qualeza.mindworks.client.Distortions.thunder(delta)));
    }
}
