/*
 * Passes each tracking emitter the particle engine is asked to create to FriendMimics.onEmitter,
 * with the entity, particle options and lifetime. The call happens before the engine's own code
 * runs and never cancels it.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.FriendMimics;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Particles that follow an entity for a while. */
@Mixin(ParticleEngine.class)
public abstract class ParticleEngineMixin {
    @Inject(method = "createTrackingEmitter(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/particles/ParticleOptions;I)V",
            at = @At("HEAD"))
    private void mindworks$emitter(Entity entity, ParticleOptions options, int lifetime, CallbackInfo ci) {
        FriendMimics.onEmitter(entity, options, lifetime);
    }
}
