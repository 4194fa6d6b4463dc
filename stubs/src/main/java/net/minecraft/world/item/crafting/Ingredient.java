// Stand-in for Minecraft's Ingredient: only what Mindworks calls.
package net.minecraft.world.item.crafting;

public final class Ingredient {
}
