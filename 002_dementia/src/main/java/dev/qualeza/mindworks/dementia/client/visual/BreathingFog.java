package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.Clarity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.util.Mth;

/** The tangle's fog, whose reach breathes in and out; clarity pushes it back and thins it. */
final class BreathingFog {
	private static final float BREATH_SECONDS = 12f;
	private static final float CLOSEST = 24f;
	private static final float FARTHEST = 64f;

	private static TanglePost post;

	private BreathingFog() {
	}

	static void init() {
		post = new TanglePost("tangle_fog");
	}

	static void render(DeltaTracker counter) {
		if (!post.begin()) {
			return;
		}
		// breath runs 0 to 1 over a 12 second cycle, so reach swings between 24 and 64 blocks,
		// plus 40 per unit of clarity.
		float breath = 0.5f + 0.5f * Mth.sin(TangleVisuals.clock() * Mth.TWO_PI / BREATH_SECONDS);
		float clear = Clarity.strength();
		float reach = Mth.lerp(breath, CLOSEST, FARTHEST) + 40f * clear;
		post.set("Strength", 1f - 0.6f * clear);  // the fog thins as clarity rises
		// The fog starts at a quarter of its reach, e.g. 16 of 64.
		post.set("Near", reach * 0.25f);
		post.set("Reach", reach);
		post.draw(counter);
	}
}
