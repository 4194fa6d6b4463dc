// Stand-in for Minecraft's Language: only what Mindworks calls.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strings load once, on first use, from every en_us.json on the classpath for minecraft and each
 * Fabric mod id; Minecraft loads the chosen language from resource packs.
 */
public final class Language {
    private static Language instance;
    private final Map<String, String> strings = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            ClassLoader loader = Language.class.getClassLoader();
            try {
                List<String> ids = new ArrayList<>(List.of("minecraft"));
                for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                    ids.add(json(mod).getAsJsonObject().get("id").getAsString());
                }
                for (String id : ids) {
                    for (URL lang : Collections.list(loader.getResources("assets/" + id + "/lang/en_us.json"))) {
                        json(lang).getAsJsonObject().entrySet()
                                .forEach(e -> instance.strings.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    private static com.google.gson.JsonElement json(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }
}
