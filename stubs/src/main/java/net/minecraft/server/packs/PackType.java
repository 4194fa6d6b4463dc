// Stand-in for Minecraft's PackType: only what Mindworks calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
