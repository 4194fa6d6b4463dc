// Stand-in for Minecraft's LevelTimeAccess: only what Mindworks calls.
package net.minecraft.world.level;

import net.minecraft.world.level.dimension.DimensionType;

public interface LevelTimeAccess {
    DimensionType dimensionType();

    long dayTime();

    default float getTimeOfDay(float partialTick) {
        return dimensionType().timeOfDay(dayTime());
    }

    default int getMoonPhase() {
        return dimensionType().moonPhase(dayTime());
    }
}
