/*
 * Feeds SoundEngine's sound-to-channel map into SoundMix. After each unpaused tick it passes the
 * whole map, and after each play call it passes the new sound with its channel looked up in the
 * same map.
 */
package dev.qualeza.mindworks.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Hands the engine's live channels to SoundMix every tick, and each new sound's
 *  channel as it starts playing. */
@Mixin(net.minecraft.client.sounds.SoundEngine.class)
public abstract class SoundSystemMixin {
    /**
     * Shadows the engine's own field, so SoundMix receives the live map the engine keeps updating.
     */
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    private java.util.Map<net.minecraft.client.resources.sounds.SoundInstance, net.minecraft.client.sounds.ChannelAccess.ChannelHandle> instanceToChannel;

    @org.spongepowered.asm.mixin.injection.Inject(method = "tickNonPaused()V", at = @org.spongepowered.asm.mixin.injection.At("TAIL"))
    private void mindworks$mix(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        dev.qualeza.mindworks.client.SoundMix.pass(instanceToChannel);
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V",
                   at = @org.spongepowered.asm.mixin.injection.At("TAIL"))
    private void mindworks$mixStart(net.minecraft.client.resources.sounds.SoundInstance sound, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Map.get returns null if the sound got no entry, and that null is passed to
        // SoundMix.start as is.
        dev.qualeza.mindworks.client.SoundMix.start(sound, instanceToChannel.get(sound));
    }
}
