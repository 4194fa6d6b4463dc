// Stand-in for Minecraft's AbstractTexture: only what Mindworks calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public void bind() {
    }
}
