// Stand-in for Minecraft's Uniform: only what Mindworks calls.
package com.mojang.blaze3d.shaders;

import org.joml.Vector3f;

public class Uniform {
    private final float[] values = new float[4];

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void set(Vector3f value) {
        set(value.x, value.y, value.z);
    }
}
