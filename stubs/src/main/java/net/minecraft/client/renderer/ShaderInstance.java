// Stand-in for Minecraft's ShaderInstance: only what Mindworks calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    public final Uniform CHUNK_OFFSET = new Uniform();
}
