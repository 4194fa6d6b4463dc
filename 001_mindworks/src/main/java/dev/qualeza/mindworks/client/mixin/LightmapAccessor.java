/*
 * Mixin accessor exposing LightTexture's private lightPixels image, so client code can reach the
 * lightmap pixels.
 */
package dev.qualeza.mindworks.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** The block/sky lightmap's pixel buffer. */
@Mixin(net.minecraft.client.renderer.LightTexture.class)
public interface LightmapAccessor {
    @org.spongepowered.asm.mixin.gen.Accessor("lightPixels")
    com.mojang.blaze3d.platform.NativeImage mindworks$getImage();
}
