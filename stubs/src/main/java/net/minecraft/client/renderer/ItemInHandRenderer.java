// Stand-in for Minecraft's ItemInHandRenderer: only what Mindworks calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
