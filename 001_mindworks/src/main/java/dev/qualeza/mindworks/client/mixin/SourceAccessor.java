/*
 * Mixin accessor returning the private int source field of a sound Channel, its OpenAL source
 * handle.
 */
package dev.qualeza.mindworks.client.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;

/** The channel's OpenAL source handle. */
@Mixin(Channel.class)
public interface SourceAccessor {
    @org.spongepowered.asm.mixin.gen.Accessor("source") int mindworks$pointer();
}
