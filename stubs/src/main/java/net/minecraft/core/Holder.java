// Stand-in for Minecraft's Holder: only what Mindworks calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Reference<>(null, value, null);
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final MappedRegistry<T> registry;

        Reference(ResourceKey<T> key, T value, MappedRegistry<T> registry) {
            this.key = key;
            this.value = value;
            this.registry = registry;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            // Membership comes from the registry's classpath tag files rather than from tags bound
            // when data packs load.
            return registry != null && registry.tagged(tag).contains(value);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }
    }
}
