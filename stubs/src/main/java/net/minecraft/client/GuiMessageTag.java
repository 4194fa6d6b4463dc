// Stand-in for Minecraft's GuiMessageTag: the mark beside a chat line (the start marks none).
package net.minecraft.client;

public record GuiMessageTag(int indicatorColor) {
}
