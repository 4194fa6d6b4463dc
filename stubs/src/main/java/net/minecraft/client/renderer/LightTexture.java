// Stand-in for Minecraft's LightTexture: only what Mindworks calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.DynamicTexture;

public class LightTexture {
    private final DynamicTexture lightTexture = new DynamicTexture(16, 16, false);
    private final NativeImage lightPixels = lightTexture.getPixels();

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >> 4 & 15;
    }

    public static int sky(int packed) {
        return packed >> 20 & 15;
    }

    /**
     * Binds nothing; Minecraft binds the light texture.
     */
    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
