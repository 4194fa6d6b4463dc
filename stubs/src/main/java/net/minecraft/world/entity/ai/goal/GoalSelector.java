// Stand-in for Minecraft's GoalSelector: only what Mindworks calls.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

public class GoalSelector {
    public void removeAllGoals(Predicate<Goal> filter) {
    }
}
