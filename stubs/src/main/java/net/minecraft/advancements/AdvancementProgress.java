// Stand-in for Minecraft's AdvancementProgress: only what Mindworks calls.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(List<String> criteria) {
        this.criteria = criteria;
    }

    /**
     * Needs every criterion granted, where Minecraft needs just one criterion from each
     * requirement group.
     */
    public boolean isDone() {
        return done.containsAll(criteria);
    }

    public Iterable<String> getCompletedCriteria() {
        return done;
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }
}
