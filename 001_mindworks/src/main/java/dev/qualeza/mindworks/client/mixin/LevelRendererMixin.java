/*
 * Reports particles and block-breaking progress to FriendMimics as they reach the level renderer.
 * Both hooks run at HEAD and never cancel, so the game's own handling always follows with the same
 * arguments.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.FriendMimics;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every particle and block crack of the client's level passes here on its way to be drawn. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    @Inject(method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;ZZDDDDDD)V", at = @At("HEAD"))
    private void mindworks$particle(ParticleOptions options, boolean force, boolean important, double x, double y, double z,
                                    double vx, double vy, double vz, CallbackInfo ci) {
        // The force and important flags, the position and the velocity are all passed on exactly
        // as received.
        FriendMimics.onParticle(options, force, important, x, y, z, vx, vy, vz);
    }

    @Inject(method = "destroyBlockProgress(ILnet/minecraft/core/BlockPos;I)V", at = @At("HEAD"))
    private void mindworks$breaking(int breakerId, BlockPos pos, int progress, CallbackInfo ci) {
        // The breaker id, position and progress are handed over raw; FriendMimics decides what
        // they mean.
        FriendMimics.onBreakingInfo(breakerId, pos, progress);
    }
}
