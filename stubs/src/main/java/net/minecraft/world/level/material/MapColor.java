// Stand-in for Minecraft's MapColor: only what Mindworks calls.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
