// Stand-in for Minecraft's Window: only what Mindworks calls.
package com.mojang.blaze3d.platform;

/**
 * Size is fixed at 854 by 480, GUI scale at 2 and the handle at 0, unlike Minecraft's live window.
 */
public final class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
