// Stand-in for Minecraft's DefaultVertexFormat: only what Mindworks calls.
package com.mojang.blaze3d.vertex;

/**
 * Each format is an empty object with no elements, unlike Minecraft's defined vertex layouts.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat();
    public static final VertexFormat PARTICLE = new VertexFormat();
    public static final VertexFormat POSITION = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_TEX = new VertexFormat();
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
}
