/*
 * Holds illnesses in a static, insertion-ordered map by id: register adds one and returns it, get
 * looks one up, and all gives a read-only live view of the values.
 */
package dev.qualeza.mindworks.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Registry of {@link Illness} conditions, keyed by id.
 */
public final class Illnesses {
    private static final Map<ResourceLocation, Illness> REGISTRY = new LinkedHashMap<>();

    private Illnesses() {
    }

    public static <T extends Illness> T register(final T illness) {
        // On an id clash the first illness stays registered and the map is left unchanged when
        // this throws.
        if (REGISTRY.putIfAbsent(illness.id(), illness) != null) {
            throw new IllegalStateException("Duplicate illness " + illness.id());
        }

        return illness;
    }

    public static Illness get(final ResourceLocation id) {
        return REGISTRY.get(id);
    }

    public static Collection<Illness> all() {
        return Collections.unmodifiableCollection(REGISTRY.values());
    }
}
