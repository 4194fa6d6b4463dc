/*
 * Mixin merges this interface into Mob, so callers cast a Mob to it to read both selector fields.
 */
package dev.qualeza.mindworks.dementia.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes a mob's goal and target selectors.
@Mixin(Mob.class)
public interface MobEntityAccessor {
	/**
	 * The string names the target field in Mob; the mindworks$ prefix keeps the generated getters
	 * from clashing with other methods on Mob.
	 */
	@Accessor("goalSelector")
	GoalSelector mindworks$goalSelector();

	@Accessor("targetSelector")
	GoalSelector mindworks$targetSelector();
}
