// Stand-in for Minecraft's BufferBuilder: only what Mindworks calls.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

/**
 * Only counts vertices and drops every attribute and the memory it is given, unlike Minecraft,
 * which writes vertex data into that memory.
 */
public class BufferBuilder implements VertexConsumer {
    private int vertices;

    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
    }

    @Nullable
    public MeshData build() {
        int count = vertices;
        vertices = 0;
        return count == 0 ? null : new MeshData();
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return data;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
