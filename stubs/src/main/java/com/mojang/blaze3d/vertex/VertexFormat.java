// Stand-in for Minecraft's VertexFormat: only what Mindworks calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        DEBUG_LINES,
        QUADS
    }
}
