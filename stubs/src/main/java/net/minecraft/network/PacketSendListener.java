// Stand-in for Minecraft's PacketSendListener: only what Mindworks calls.
package net.minecraft.network;

public interface PacketSendListener {
}
