// Stand-in for Minecraft's PlayerModelPart: only what Mindworks calls.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE,
    JACKET,
    LEFT_SLEEVE,
    RIGHT_SLEEVE,
    LEFT_PANTS_LEG,
    RIGHT_PANTS_LEG,
    HAT;

    public int getMask() {
        return 1 << ordinal();
    }
}
