// Stand-in for Minecraft's VertexSorting: only what Mindworks calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
    };
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
    };

    static VertexSorting byDistance(float x, float y, float z) {
        return new VertexSorting() {
        };
    }
}
