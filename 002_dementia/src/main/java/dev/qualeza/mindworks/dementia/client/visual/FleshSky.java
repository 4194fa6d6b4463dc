/*
 * On each render call that can begin the flesh-sky post pass, feeds it clarity twice: once as a
 * weakening factor and once as the raw value.
 */
package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.Clarity;

import net.minecraft.client.DeltaTracker;

/** The tangle's flesh sky effect, weakened by clarity. */
final class FleshSky {
	private static TanglePost post;

	private FleshSky() {
	}

	static void init() {
		post = new TanglePost("tangle_flesh_sky");
	}

	static void render(DeltaTracker counter) {
		if (!FleshSky.post.begin()) {
			return;
		}
		// Clarity 0 gives full strength 1; clarity 1 gives 0.5.
		FleshSky.post.set("Strength", 1f - 0.5f * Clarity.strength());
		FleshSky.post.set("Clear", Clarity.strength());
		FleshSky.post.draw(counter);
	}
}
