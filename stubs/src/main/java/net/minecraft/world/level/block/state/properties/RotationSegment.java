// Stand-in for Minecraft's RotationSegment: only what Mindworks calls.
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {
    }

    public static int convertToSegment(float yRot) {
        return Math.floorMod(Math.round(yRot * 16.0F / 360.0F), 16);
    }
}
