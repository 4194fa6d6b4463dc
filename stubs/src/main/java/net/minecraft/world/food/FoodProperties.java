// Stand-in for Minecraft's FoodProperties: only what Mindworks calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {
}
