// Stand-in for Minecraft's Packet: only what Mindworks calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
