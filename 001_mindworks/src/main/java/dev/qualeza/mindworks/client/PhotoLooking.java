package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.net.StressPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * What looking at a photograph does while the photograph is open.
 *
 * <p>After a moment the server is told, once, what kind of photograph is being looked at. A
 * breathing photograph restarts {@link Breath} now and then so the cycle keeps going.
 *
 * <p>This is the behaviour. It is kept separate from the GUI it runs in: {@link PhotoScreen}
 * decides what to show, the logic here decides what to tell the server.
 *
 */
final class PhotoLooking {
	/**
	 * In ticks; at twenty ticks a second this is the three seconds below. Since age only ever
	 * climbs, the equality test fires on one tick and no other.
	 */
	private static final int CALM_AFTER = 60;
	private static final int BREATH_EVERY = 200;

	/**
	 * A negative kind is never sent to the server. Only 12 keeps the breath cycle going.
	 */
	private final int kind;
	private int age;

	PhotoLooking(int kind) {
		this.kind = kind;
		Breath.start();
	}

	void tick() {
		age += 1;

		// After three seconds of looking, tell the server once.
		if (age == CALM_AFTER && kind >= 0 && ClientPlayNetworking.canSend(StressPayload.ID)) {
			ClientPlayNetworking.send(new StressPayload(kind));
		}

		// Keep the breath cycle going while a breathing photograph stays open.
		if (kind == 12 && age % BREATH_EVERY == 0) {
			Breath.startAgain();
		}
	}
}
