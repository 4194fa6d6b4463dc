// Stand-in for Minecraft's TooltipComponent: only what Mindworks calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
