// Stand-in for Minecraft's BakedModel: only what Mindworks calls.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
