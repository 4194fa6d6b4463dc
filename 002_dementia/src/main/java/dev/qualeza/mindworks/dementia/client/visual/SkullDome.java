package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.Clarity;

import net.minecraft.client.DeltaTracker;

/**
 * The skull post effect over the world; it fades out as Clarity grows.
 */
final class SkullDome {
    
    private static TanglePost post;

    private SkullDome() {
    }

    static void init() {
        post = new TanglePost("tangle_skull");
    }

    static void render(DeltaTracker counter) {
        // If the effect cannot begin, nothing is set or drawn this frame.
        if (!post.begin()) return;

        // Full strength at no Clarity, falling as Clarity.strength() rises.
        post.set("Strength", 1.0f - Clarity.strength());

        post.draw(counter);
    }
}
