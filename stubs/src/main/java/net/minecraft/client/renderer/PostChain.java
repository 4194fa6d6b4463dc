// Stand-in for Minecraft's PostChain: only what Mindworks calls.
package net.minecraft.client.renderer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain {
    private final Map<String, Float> uniforms = new HashMap<>();

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screen, ResourceLocation id)
            throws IOException {
        if (resources.getResource(id).isEmpty()) {
            throw new FileNotFoundException(id.toString());
        }
    }

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    public void resize(int width, int height) {
    }

    public void process(float partialTicks) {
    }

    public void close() {
    }
}
