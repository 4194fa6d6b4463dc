/*
 * At the head of each SoundEngine.play call, the sound instance goes to
 * WrongSideSounds.maybeMirror before the engine reads it.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import dev.qualeza.mindworks.dementia.client.WrongSideSounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A sound may be moved to the wrong side before the engine places it. */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
	@Inject(method = "play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V", at = @At("HEAD"))
	private void mindworksDementia$wrongSide(SoundInstance sound, CallbackInfo ci) {
		// This cannot stop the sound; play goes on with the instance as it is left.
		WrongSideSounds.maybeMirror(sound);
	}
}
