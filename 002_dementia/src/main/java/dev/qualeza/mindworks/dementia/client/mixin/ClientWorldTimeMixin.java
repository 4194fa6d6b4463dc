/*
 * Overrides the client level's time-of-day and moon-phase queries: each computes the usual value
 * from the dimension type and current day time, then hands it with the level to TangleTime, whose
 * result is returned.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import dev.qualeza.mindworks.dementia.client.TangleTime;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.LevelTimeAccess;

import org.spongepowered.asm.mixin.Mixin;

/** The client's sky angle and moon phase, passed through the tangle's own clock. */
@Mixin(ClientLevel.class)
public abstract class ClientWorldTimeMixin implements LevelTimeAccess {
	public float getTimeOfDay(float tickDelta) {
		return TangleTime.skyAngle((ClientLevel) (Object) this,
				this.dimensionType().timeOfDay(this.dayTime()), tickDelta);
	}

	public int getMoonPhase() {
		return TangleTime
				.moonPhase((ClientLevel) (Object) this, this.dimensionType().moonPhase(this.dayTime()));
	}
}
