package dev.qualeza.mindworks.dementia.client.mixin;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets a sound's x and z be set after it was made. */
@Mixin(AbstractSoundInstance.class)
public interface AbstractSoundInstanceAccessor {
	/**
	 * Only x and z are exposed; a sound's height stays as it was made.
	 */
	@Accessor("x")
	void mindworks$setX(double x);

	@Accessor("z")
	void mindworks$setZ(double z);
}
