package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.MindShader;
import dev.qualeza.mindworks.client.TestTriggers;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** A ring of clarity spreading out from a point, with a matching screen glow, that fades once it has reached its full size. */
public final class ClarityWave {
	private static final float SPEED = 1.6f;
	private static final float REACH = 220f;
	private static final float LINGER = 120f;

	private static TanglePost post;
	private static Vec3 origin;
	/**
	 * -1 means no wave is running.
	 */
	private static float age = -1f;

	private ClarityWave() {
	}

	public static void init() {
		post = new TanglePost("tangle_wave");
		MindShader.registerGlow(ClarityWave::glow);
		TestTriggers.register("tangle_wave", client -> {
			if (client.player != null) {
				start(client.player.position());
			}
		});
	}

	/** Starts a new wave from the given point, replacing any running one. */
	public static void start(Vec3 from) {
		origin = from;
		age = 0f;
	}

	private static float glow() {
		if (age < 0f) {
			return 0f;
		}
		// The ring grows 1.6 per tick up to 220, which takes 137.5 ticks, then lingers 120 more,
		// so end is 257.5.
		float end = REACH / SPEED + LINGER;
		// The glow rises over the first 10 ticks and falls off linearly over the last 120.
		return 0.7f * Math.min(1f, age / 10f) * Math.min(1f, (end - age) / LINGER);
	}

	static void render(DeltaTracker counter) {
		if (age < 0f || origin == null) {
			return;
		}
		// Age only advances here, so a wave moves on only while this is rendered.
		age += counter.getGameTimeDeltaTicks();
		float end = REACH / SPEED + LINGER;
		if (age > end) {
			age = -1f;
			return;
		}
		if (!post.begin()) {
			return;
		}
		Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		// The shader takes the origin relative to the camera.
		Vec3 o = origin.subtract(camera);
		post.set("OriginX", (float) o.x);
		post.set("OriginY", (float) o.y);
		post.set("OriginZ", (float) o.z);
		post.set("Radius", Math.min(REACH, age * SPEED));
		post.set("Strength", Math.min(1f, (end - age) / LINGER));
		post.draw(counter);
	}
}
