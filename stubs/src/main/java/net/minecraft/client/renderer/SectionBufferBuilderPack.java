// Stand-in for Minecraft's SectionBufferBuilderPack: the memory a section's mesh is built in; none is kept.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack {
}
