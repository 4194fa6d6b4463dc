package dev.qualeza.mindworks.dementia.client.mixin;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets a slot's final x and y position be moved.
 */
@Mixin(Slot.class)
public interface SlotAccessor {
	@Mutable
	@Accessor("x")
	void mindworksDementia$setX(int x);

	@Mutable
	@Accessor("y")
	void mindworksDementia$setY(int y);
}
