// Stand-in for Minecraft's ServerAdvancementManager: only what Mindworks calls.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<AdvancementHolder>> byId = new HashMap<>();

    // Advancements come from data/<namespace>/advancement/<path>.json on the classpath, as a data pack gives them.
    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        // Each id is read from the classpath on its first lookup and cached, misses included; the
        // game loads every advancement from its data packs on reload.
        return byId.computeIfAbsent(id, key -> {
            String path = "data/" + key.getNamespace() + "/advancement/" + key.getPath() + ".json";
            try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    return Optional.empty();
                }
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject criteria = json.has("criteria") ? json.getAsJsonObject("criteria") : new JsonObject();
                JsonObject display = json.getAsJsonObject("display");
                // The title is read as a literal string, while the game parses it as a text
                // component that may be translatable or styled.
                Component title = display == null || !display.has("title") ? null
                        : Component.literal(display.get("title").getAsString());
                return Optional.of(new AdvancementHolder(key, List.copyOf(criteria.keySet()), title));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).orElse(null);
    }
}
