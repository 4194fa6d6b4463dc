// The Fabric Loader stand-in's own state: mod ids and entrypoints read from each fabric.mod.json on the classpath.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private final Set<String> mods = new LinkedHashSet<>();
    private final Map<String, Set<String>> depends = new HashMap<>();
    private final Map<String, Map<String, List<String>>> entrypoints = new HashMap<>();

    private FabricLoaderImpl() {
        try {
            for (URL url : Collections.list(FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    read(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void read(JsonObject mod) {
        String id = mod.get("id").getAsString();
        mods.add(id);
        depends.put(id, mod.has("depends") ? mod.getAsJsonObject("depends").keySet() : Set.of());
        JsonObject points = mod.getAsJsonObject("entrypoints");
        if (points == null) return;
        for (String key : points.keySet()) {
            for (JsonElement e : points.getAsJsonArray(key)) {
                String value = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                entrypoints.computeIfAbsent(id, k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
    }

    // The entrypoints of one kind, a mod's after those of the mods it depends on.
    public List<String> entrypoints(String key) {
        List<String> order = new ArrayList<>();
        while (order.size() < mods.size()) {
            for (String id : mods) {
                if (!order.contains(id) && depends.get(id).stream().filter(mods::contains).allMatch(order::contains)) {
                    order.add(id);
                }
            }
        }
        List<String> found = new ArrayList<>();
        order.forEach(id -> found.addAll(entrypoints.getOrDefault(id, Map.of()).getOrDefault(key, List.of())));
        return found;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    @Override
    public Path getGameDir() {
        // Taken from the mindworks.gameDir property, or else the working directory, where Fabric
        // Loader uses the directory the game was launched in.
        return Path.of(System.getProperty("mindworks.gameDir", ".")).toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
