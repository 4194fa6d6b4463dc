// Stand-in for Minecraft's MobEffect: only what Mindworks calls.
package net.minecraft.world.effect;

public class MobEffect {
}
