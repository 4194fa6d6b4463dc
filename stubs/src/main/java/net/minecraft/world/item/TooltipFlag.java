// Stand-in for Minecraft's TooltipFlag: only what Mindworks calls.
package net.minecraft.world.item;

public interface TooltipFlag {
}
