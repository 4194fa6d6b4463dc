// Stand-in for Minecraft's BufferUploader: only what Mindworks calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
    }
}
