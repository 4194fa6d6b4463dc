// Stand-in for Minecraft's Tesselator: only what Mindworks calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    /**
     * Minecraft's ByteBufferBuilder reserves native memory of this size, but the stub builder here
     * ignores the capacity and holds nothing.
     */
    private final ByteBufferBuilder memory = new ByteBufferBuilder(786432);

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(memory, mode, format);
    }
}
