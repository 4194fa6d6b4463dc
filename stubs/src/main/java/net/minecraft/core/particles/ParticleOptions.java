// Stand-in for Minecraft's ParticleOptions: only what Mindworks calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
