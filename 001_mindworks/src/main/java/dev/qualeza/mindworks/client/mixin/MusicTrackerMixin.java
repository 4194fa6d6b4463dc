package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.qualeza.mindworks.client.MusicHallucination;
import dev.qualeza.mindworks.client.SongPlayer;
import dev.qualeza.mindworks.client.WarpedMusic;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Vanilla music: held back while our own music plays, sooner as strain rises, and always warped. */
@Mixin(MusicManager.class)
public abstract class MusicTrackerMixin {
    @Shadow private int nextSongDelay;

    /**
     * At HEAD, so vanilla's tick already counts down from the adjusted delay.
     */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void mindworks$sooner(CallbackInfo ci) {
        // While a hallucinated song or the song player is playing, the next vanilla track waits.
        if (MusicHallucination.isPlaying() || SongPlayer.isPlaying()) {
            // Delay is in ticks: 100 is 5 s at 20 per second, and holding it here each tick keeps
            // it from reaching zero.
            nextSongDelay = Math.max(nextSongDelay, 100);
            return;
        }
        // From strain 0.35 upwards, the delay before the next track is capped.
        float strain = WarpedMusic.strain();
        if (strain >= 0.35f) {
            float t = (strain - 0.35f) / 0.65f; // 0 at strain 0.35 -> 1 at full strain
            // Example: strain 0.675 gives t 0.5, so (90 - 35) * 20 = 1100 ticks (55 s); min only
            // shortens, never lengthens.
            nextSongDelay = Math.min(nextSongDelay, (int) ((90.0f - 70.0f * t) * 20)); // 90s -> 20s
        }
    }

    /** Every vanilla music track is played as a WarpedMusic instance, which is also
     *  handed to MusicHallucination. */
    @WrapOperation(method = "startPlaying(Lnet/minecraft/sounds/Music;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/resources/sounds/SimpleSoundInstance;forMusic(Lnet/minecraft/sounds/SoundEvent;)Lnet/minecraft/client/resources/sounds/SimpleSoundInstance;"))
    private net.minecraft.client.resources.sounds.SimpleSoundInstance mindworks$warped(
            net.minecraft.sounds.SoundEvent sound, com.llamalad7.mixinextras.injector.wrapoperation.Operation<net.minecraft.client.resources.sounds.SimpleSoundInstance> original) {
        // The wrapped forMusic is not invoked, so vanilla's own instance is never built.
        dev.qualeza.mindworks.client.WarpedMusic music = new dev.qualeza.mindworks.client.WarpedMusic(sound);
        MusicHallucination.onMusic(music);
        return music;
    }
}
