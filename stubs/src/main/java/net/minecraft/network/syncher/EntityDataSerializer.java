// Stand-in for Minecraft's EntityDataSerializer: only what Mindworks calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
