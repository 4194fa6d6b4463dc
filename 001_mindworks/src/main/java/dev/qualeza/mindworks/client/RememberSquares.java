package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.particle.MindworksParticles;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Remember's signature effect: a cloud of pale square particles in front of
 * a figure's face. One helper serves every use: the cloud around a friend whose
 * image is fading back in ({@link #tickFriends}), and the gather-and-vanish when
 * a figure goes.
 */
public final class RememberSquares {

	/** Real-distance cap for view checks. Tiny cloud particles, so close-ish. */
	private static final double RANGE = 40;
	/** Cosine of the widest angle from the view direction that still counts as
	 * in view; anything within two blocks always counts. */
	private static final double IN_VIEW = 0.55;

	/** Half the size of the square the particles scatter across. */
	private static final double FACE = 0.28;
	/** Offset of the cloud in front of the figure's eyes. */
	private static final double IN_FRONT = 0.42;
	/** How far above the eyes the cloud is centred. */
	private static final double RAISE = 0.1;

	/** Facing threshold for "this figure is looking at me" - about twenty-five
	 * degrees. */
	private static final double LOOKING = 0.9;

	/** Largest sideways drift speed of an appearing square. */
	private static final double DRIFT = 0.004;
	/**
	 * Each of the two counts below lets through a fractional remainder at random. Rate 1.56 gives
	 * one particle, plus a second 56% of the time.
	 */
	private static final double PULL = 0.03;

	/** Particles per tick around a friend being recognised, scaled by how far
	 * through the fade they are. */
	private static final float FRIEND_RATE = 1.2f;

	// Only ever read on the render thread - client ticks and particle factories.
	private static final RandomSource RANDOM = RandomSource.create();

	private RememberSquares() {}

	static void init() {
		ParticleFactoryRegistry.getInstance().register(MindworksParticles.REMEMBER, RememberParticle.Factory::new);
		ClientTickEvents.END_CLIENT_TICK.register(RememberSquares::tickFriends);
	}

	/** Squares around every visible friend that is mid-recognition, most at
	 * the middle of the fade. */
	private static void tickFriends(Minecraft client) {
		// No squares while paused or out of a world.
		if (client.level == null || client.isPaused()) {
			return;
		}
		for (Player player : client.level.players()) {
			if (!FriendRecognition.isFading(player) || FriendRecognition.isOutOfReach(player) || !inView(player)) {
				continue;
			}
			float shown = FriendRecognition.recognisedAlpha(player, 1f);
			// Busiest at mid-fade. Shown 0.5 gives 1.2 × 1.3 = 1.56 per tick, while shown 0 or 1
			// gives 1.2 × 0.3 = 0.36.
			around(player, FRIEND_RATE * (1.3f - Math.abs(shown * 2f - 1f)), false);
		}
	}

	/**
	 * Whether {@code entity}'s eyes are within {@link #RANGE} of the camera and
	 * inside its view cone, or very close to it.
	 */
	public static boolean inView(Entity entity) {
		Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
		Vec3 to = entity.getEyePosition().subtract(camera.getPosition());
		double distance = to.length();
		if (distance > RANGE) {
			return false;
		}
		Vec3 look = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
		// Anything under two blocks counts before the division, so the divisor is never zero.
		return distance < 2 || to.scale(1 / distance).dot(look) > IN_VIEW;
	}

	/** Whether {@code entity} is turned to face you specifically, not just
	 * looking that way: compares where they're facing against where you are. */
	public static boolean isLookingAtPlayer(Entity entity) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null) {
			return false;
		}
		Vec3 to = client.player.getEyePosition().subtract(entity.getEyePosition()).normalize();
		return face(entity).dot(to) > LOOKING;
	}

	/** Toward the gaze, not the torso: the skin may face away while the eyes
	 * are on you. */
	private static Vec3 face(Entity entity) {
		return Vec3.directionFromRotation(entity.getXRot(), entity.getYHeadRot());
	}

	/** Spawn the squares for {@code entity}: a scattered patch that drifts
	 * slightly (appearing), or a wide halo that draws in toward the middle
	 * (vanishing). Fractional counts are honoured by rounding off the
	 * remainder at random each call. */
	public static void around(Entity entity, float rate, boolean gather) {
		Minecraft client = Minecraft.getInstance();
		int n = (int) rate + (RANDOM.nextFloat() < rate % 1 ? 1 : 0);
		Vec3 forward = face(entity);
		Vec3 right = forward.cross(new Vec3(0, 1, 0));
		// Looking straight up or down makes the cross product vanish, so world x stands in as
		// "right".
		right = right.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : right.normalize();
		// Perpendicular to both the gaze and "right", so u and v span the plane facing out of the
		// face.
		Vec3 up = right.cross(forward).normalize();
		// The centre sits 0.1 above the eyes and 0.42 out along the gaze.
		Vec3 center = entity.getEyePosition().add(0, RAISE, 0).add(forward.scale(IN_FRONT));

		for (int i = 0; i < n; i++) {
			// Square-ish scatter across the figure's width and height.
			double u = (RANDOM.nextDouble() - 0.5) * FACE * 2;
			double v = (RANDOM.nextDouble() - 0.5) * FACE * 2;
			Vec3 spot = center.add(right.scale(u)).add(up.scale(v));

			Vec3 at = spot;
			Vec3 velocity;

			if (gather) {
				// Spawn further out and well off the aim point, draw inward - a
				// halo collapsing around the figure.
				Vec3 away = right.scale(u * 2.5).add(up.scale(v * 2.5)).add(forward.scale(0.4));
				at = spot.add(away);
				// The initial velocity is 9% of the offset, pointed back at the spot it came from.
				velocity = away.scale(-0.09);
			} else {
				// A slow random drift across the face of the cloud.
				velocity = right.scale((RANDOM.nextDouble() - 0.5) * DRIFT * 2)
						.add(up.scale((RANDOM.nextDouble() - 0.5) * DRIFT * 2));
			}

			client.particleEngine.createParticle(MindworksParticles.REMEMBER, at.x, at.y, at.z,
					velocity.x, velocity.y, velocity.z);
		}
	}
}
