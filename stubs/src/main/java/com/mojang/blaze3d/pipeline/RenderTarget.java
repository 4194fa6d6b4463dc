// Stand-in for Minecraft's RenderTarget: only what Mindworks calls.
package com.mojang.blaze3d.pipeline;

/**
 * Only width and height are kept, and the other methods do nothing, unlike Minecraft's, which
 * create, clear and bind real framebuffers.
 */
public abstract class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(boolean useDepth) {
    }

    public void resize(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
    }

    public void destroyBuffers() {
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
    }

    public void clear(boolean onOsx) {
    }

    public void bindWrite(boolean setViewport) {
    }
}
