// Stand-in for Minecraft's DebugScreenOverlay: only what Mindworks calls.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
