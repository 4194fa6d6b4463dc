// Stand-in for Minecraft's FogShape: only what Mindworks calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE
}
