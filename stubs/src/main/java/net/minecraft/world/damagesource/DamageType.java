// Stand-in for Minecraft's DamageType: only what Mindworks calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
