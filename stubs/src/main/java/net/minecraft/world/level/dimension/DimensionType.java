// Stand-in for Minecraft's DimensionType: only what Mindworks calls, and the build heights a level has.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    // The overworld's heights.
    public DimensionType(boolean hasSkyLight, boolean hasCeiling) {
        this(hasSkyLight, hasCeiling, -64, 384);
    }

    public float timeOfDay(long dayTime) {
        double day = dayTime / 24000.0 - 0.25;
        return (float) (day - Math.floor(day));
    }

    public int moonPhase(long dayTime) {
        return (int) Math.floorMod(dayTime / 24000L, 8L);
    }
}
