// Stand-in for Minecraft's MeshData: only what Mindworks calls.
package com.mojang.blaze3d.vertex;

public class MeshData {
    public void sortQuads(ByteBufferBuilder memory, VertexSorting sorting) {
    }
}
