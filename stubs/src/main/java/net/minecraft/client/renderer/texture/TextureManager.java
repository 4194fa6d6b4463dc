// Stand-in for Minecraft's TextureManager: only what Mindworks calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int count = dynamicCounts.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + count);
        register(id, texture);
        return id;
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        // An unknown id gets a new empty texture, unlike Minecraft, which loads the image from
        // resources.
        return textures.computeIfAbsent(id, key -> new AbstractTexture() {
        });
    }

    public AbstractTexture getTexture(ResourceLocation id, AbstractTexture fallback) {
        return textures.getOrDefault(id, fallback);
    }

    public void release(ResourceLocation id) {
        textures.remove(id);
    }

    public void bindForSetup(ResourceLocation id) {
    }
}
