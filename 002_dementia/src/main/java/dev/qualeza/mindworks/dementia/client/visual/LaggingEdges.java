package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.Clarity;

import net.minecraft.client.DeltaTracker;

/**
 * Lagging edges. A post effect where each frame keeps part of the previous
 * one; it fades out as Clarity grows.
 */
final class LaggingEdges {
    private static TanglePost post;

    private LaggingEdges() {
    }

    static void init() {
        post = new TanglePost("tangle_lag");
    }

    static void render(DeltaTracker counter) {
        // If the effect cannot begin, nothing is set or drawn this frame.
        if (!post.begin()) return;

        post.set("Keep", 0.94f);                    // how much of the previous frame each frame keeps
        // Clarity.strength() 0.25 gives Strength 0.75.
        post.set("Strength", 1.0f - Clarity.strength());

        post.draw(counter);
    }
}
