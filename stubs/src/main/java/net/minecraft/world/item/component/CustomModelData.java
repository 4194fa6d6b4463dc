// Stand-in for Minecraft's CustomModelData: only what Mindworks calls.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
}
