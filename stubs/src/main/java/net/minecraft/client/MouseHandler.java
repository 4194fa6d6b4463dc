// Stand-in for Minecraft's MouseHandler: the mouse wheel, where the game takes it.
package net.minecraft.client;

public class MouseHandler {
    private void onScroll(long window, double xOffset, double yOffset) {
    }
}
