// Stand-in for Minecraft's Component: only what Mindworks calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.core.HolderLookup;

public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent keybind(String name) {
        return translatable(name);
    }

    class Serializer {
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : read(element);
        }

        private static MutableComponent read(JsonElement json) {
            if (json.isJsonPrimitive()) {
                return literal(json.getAsString());
            }
            if (json.isJsonArray()) {
                MutableComponent out = empty();
                json.getAsJsonArray().forEach(e -> out.append(read(e)));
                return out;
            }
            JsonObject object = json.getAsJsonObject();
            MutableComponent out;
            if (object.has("translate")) {
                Object[] args = object.has("with") ? object.getAsJsonArray("with").asList().stream()
                        .map(Serializer::read).toArray() : new Object[0];
                out = translatable(object.get("translate").getAsString(), args);
            } else {
                // Style keys and content kinds other than text and translate are ignored here, and
                // an object with neither gives an empty literal; Minecraft's serializer reads
                // those keys and rejects such an object.
                out = literal(object.has("text") ? object.get("text").getAsString() : "");
            }
            if (object.has("extra")) {
                object.getAsJsonArray("extra").forEach(e -> out.append(read(e)));
            }
            return out;
        }
    }
}
