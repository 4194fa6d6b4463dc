// Stand-in for Minecraft's MessageSignature: a chat message's signature (the start signs none).
package net.minecraft.network.chat;

public record MessageSignature(byte[] bytes) {
}
