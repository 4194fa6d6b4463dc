// Stand-in for Fabric API's Event: listeners run by phase, then in registration order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public final class Event<T> {
    public static final ResourceLocation DEFAULT_PHASE = ResourceLocation.fromNamespaceAndPath("fabric", "default");
    private final Class<? super T> type;
    private final Function<T[], T> factory;
    private final Map<ResourceLocation, List<T>> phases = new LinkedHashMap<>();
    private final List<ResourceLocation[]> orderings = new ArrayList<>();
    private T invoker;

    Event(Class<? super T> type, Function<T[], T> factory) {
        this.type = type;
        this.factory = factory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    /**
     * A null phase or listener is stored without complaint here, whereas Fabric API throws a
     * NullPointerException when it is registered.
     */
    public void register(ResourceLocation phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /**
     * Ordering a phase after itself is accepted here, unlike Fabric API, which throws an
     * IllegalArgumentException.
     */
    public void addPhaseOrdering(ResourceLocation first, ResourceLocation second) {
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
        orderings.add(new ResourceLocation[] {first, second});
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<ResourceLocation> left = new ArrayList<>(phases.keySet());
        List<T> all = new ArrayList<>();
        while (!left.isEmpty()) {
            ResourceLocation next = left.stream()
                    .filter(p -> orderings.stream().noneMatch(o -> o[1].equals(p) && left.contains(o[0])))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            all.addAll(phases.get(next));
        }
        invoker = factory.apply(all.toArray((T[]) Array.newInstance(type, 0)));
    }
}
