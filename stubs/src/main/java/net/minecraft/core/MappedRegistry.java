// Stand-in for Minecraft's MappedRegistry: only what Mindworks calls.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T>, HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();
    private final Map<ResourceLocation, Set<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Re-adding an id silently overwrites it, while Minecraft rejects duplicate keys and refuses
     * additions once a registry is frozen.
     */
    void add(ResourceLocation id, T value) {
        byId.put(id, new Holder.Reference<>(ResourceKey.create(key, id), value, this));
        byValue.put(value, id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> keys = new LinkedHashSet<>();
        byId.keySet().forEach(id -> keys.add(ResourceKey.create(key, id)));
        return keys;
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Holder.direct(value) : byId.get(id);
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(named -> named).orElse(List.of());
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        Set<T> values = tagged(tag);
        if (values.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new HolderSet.Named<>(values.stream().map(this::wrapAsHolder).toList()));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return this;
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
        return Optional.ofNullable(byId.get(id.location()));
    }

    Set<T> tagged(TagKey<T> tag) {
        return tagged(tag.location(), new HashSet<>());
    }

    // Tags come from data/<namespace>/tags/<registry>/<name>.json on the classpath, as a data pack gives them.
    private Set<T> tagged(ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<T> cached = tags.get(tag);
        if (cached != null || !seen.add(tag)) {
            return cached == null ? Set.of() : cached;
        }
        Set<T> values = new LinkedHashSet<>();
        String path = "data/" + tag.getNamespace() + "/tags/" + key.location().getPath() + "/" + tag.getPath() + ".json";
        // Only the first matching file on the classpath is read, while Minecraft merges the same
        // tag from every pack and honours a replace flag.
        try (InputStream in = MappedRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement entry : json.getAsJsonArray("values")) {
                    String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                    if (id.startsWith("#")) {
                        values.addAll(tagged(ResourceLocation.parse(id.substring(1)), seen));
                    } else if (containsKey(ResourceLocation.parse(id))) {
                        values.add(get(ResourceLocation.parse(id)));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        tags.put(tag, values);
        return values;
    }
}
