// Stand-in for Minecraft's VertexBuffer: only what Mindworks calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/**
 * Every method does nothing, so no mesh is uploaded, bound or drawn, unlike Minecraft.
 */
public class VertexBuffer {
    public VertexBuffer(Usage usage) {
    }

    public static void unbind() {
    }

    public void bind() {
    }

    public void upload(MeshData mesh) {
    }

    public void drawWithShader(Matrix4f model, Matrix4f projection, ShaderInstance shader) {
    }

    public void close() {
    }

    public enum Usage {
        STATIC
    }
}
