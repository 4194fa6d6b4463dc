// Stand-in for Minecraft's ClickType: only what the start's clicks use.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP
}
