/*
 * Mixin accessor that generates a setter for Entity's private wasTouchingWater field, so client
 * code can set it directly.
 */
package dev.qualeza.mindworks.client.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes the entity's touching-water flag. */
@Mixin(Entity.class)
public interface EntityWaterAccessor {
    @Accessor("wasTouchingWater") void mindworks$setTouchingWater(boolean touching);
}
