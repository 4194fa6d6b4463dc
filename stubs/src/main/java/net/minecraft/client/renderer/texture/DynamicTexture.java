// Stand-in for Minecraft's DynamicTexture: only what Mindworks calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this(new NativeImage(width, height, clear));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Uploads nothing, unlike Minecraft, which sends the pixels to the GPU.
     */
    public void upload() {
    }
}
