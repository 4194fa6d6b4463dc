// Stand-in for Minecraft's PostChain: only what Mindworks calls.
package net.minecraft.client.renderer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain {
    /**
     * Only records values; Minecraft sets them on each pass's shader.
     */
    private final Map<String, Float> uniforms = new HashMap<>();

    // Each pass names a program, read only from minecraft:shaders/program/, as are its vertex and
    // fragment files; anything missing throws, and a name with a namespace is no valid path there.
    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screen, ResourceLocation id)
            throws IOException {
        // Only checks that the files exist and parse; nothing is compiled and targets are ignored,
        // unlike Minecraft.
        for (JsonElement pass : read(resources, id).getAsJsonArray("passes")) {
            String name = pass.getAsJsonObject().get("name").getAsString();
            JsonObject program = read(resources, ResourceLocation.withDefaultNamespace("shaders/program/" + name + ".json"));
            find(resources, ResourceLocation.withDefaultNamespace("shaders/program/" + program.get("vertex").getAsString() + ".vsh"));
            find(resources, ResourceLocation.withDefaultNamespace("shaders/program/" + program.get("fragment").getAsString() + ".fsh"));
        }
    }

    private static Resource find(ResourceManager resources, ResourceLocation id) throws FileNotFoundException {
        return resources.getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    private static JsonObject read(ResourceManager resources, ResourceLocation id) throws IOException {
        try (Reader reader = new InputStreamReader(find(resources, id).open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Failed to parse " + id + ": " + e.getMessage(), e);
        }
    }

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    public void resize(int width, int height) {
    }

    /**
     * Draws nothing; Minecraft runs each pass here.
     */
    public void process(float partialTicks) {
    }

    public void close() {
    }
}
