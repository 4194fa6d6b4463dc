// Stand-in for Minecraft's Channel: only what Mindworks calls.
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;

    public Channel(int source) {
        this.source = source;
    }
}
