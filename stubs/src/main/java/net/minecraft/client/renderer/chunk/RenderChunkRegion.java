// Stand-in for Minecraft's RenderChunkRegion: the part of the client's level a section is meshed from; the stand-in
// reads the level itself.
package net.minecraft.client.renderer.chunk;

public class RenderChunkRegion {
}
