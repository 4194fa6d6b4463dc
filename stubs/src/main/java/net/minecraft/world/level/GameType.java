// Stand-in for Minecraft's GameType: only what Mindworks calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getSerializedName() {
        return name().toLowerCase();
    }

    public static GameType byName(String name, GameType fallback) {
        for (GameType type : values()) {
            if (type.getSerializedName().equals(name)) {
                return type;
            }
        }
        return fallback;
    }
}
