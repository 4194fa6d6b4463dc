package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.client.scene.SceneRenderer;
import dev.qualeza.mindworks.net.RecognitionPayload;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Paranoia that ends when a face ends. Keep looking at someone and eventually they stop looking like a threat. For as long as they stay near, they are recognised.
 *
 * <p>The decision takes a steady gaze on the head. Anything that breaks it — a screen, blindness, a mimic or a block in the way — restarts what you watched.
 *
 * <p>The hold lasts five minutes at most, and ends sooner once the player stays out of reach.
 */
public final class FriendRecognition {
	/** How far down your look the head is searched for. */
	private static final double GAZE_DISTANCE = 20.0;

	/**
	 * Three seconds of unbroken gaze at twenty ticks a second.
	 */
	private static final int TICKS_TO_RECOGNISE = 60;
	/** Squared distance within which a recognised player counts as near. */
	private static final double FAR_SQ = 24.0 * 24.0;
	/** Ticks out of reach (ten seconds) before a recognition is dropped. */
	private static final int AWAY_LIMIT = 200;
	/** Half the size of the box around the head that the gaze has to hit. */
	private static final double HEAD = 0.35;

	/** ...and after five minutes a recognition is dropped, near or not. */
	private static final int HOLD_TICKS = 20 * 60 * 5;

	/** Ticks a face takes to fade between this world and the memory of it. */
	private static final int FADE_TICKS = 20;

	/**
	 * A stranger being watched, and how long that watching has counted.
	 *
	 * @param watched ticks of real gaze — reaches {@link #TICKS_TO_RECOGNISE} and the stranger is recognised
	 */
	private record Gaze(int[] watched) {
	}

	/**
	 * A face on the way in or out. The fade runs in ticks, and the renderer lerps its alpha
	 * between ticks — so recognising somebody takes a blink instead of a line through them.
	 */
	private static final class Recognition {
		/** Ticks recognised this time. */
		int held;
		/**
		 * Ticks out of reach in a row. Any tick near enough resets it to zero.
		 */
		int away;
		/**
		 * Starts fully drawn. A fresh recognition sets both fades to zero itself.
		 */
		int fade = FADE_TICKS;
		/** Last tick's fade, for interpolating across one. */
		int prevFade = FADE_TICKS;
	}

	/**
	 * Watch counts for the strangers being tracked. An entry goes once its player is recognised or
	 * stops being a stranger.
	 */
	private static final Map<UUID, Gaze> GAZE = new HashMap<>();
	/**
	 * Being in here is what stops a player counting as a stranger, so a dropped entry makes them
	 * one again.
	 */
	private static final Map<UUID, Recognition> RECOGNISED = new HashMap<>();
	/** Why each stranger is not being looked at right now, by id. For the debug overlay only. */
	private static final Map<UUID, String> WHY = new HashMap<>();

	/** Whether somebody is already known another way. */
	private static Predicate<UUID> known = id -> false;

	/**
	 * Static state only; never instantiated.
	 */
	private FriendRecognition() {
	}

	/** Sets who already counts as known. */
	public static void registerKnown(Predicate<UUID> who) {
		// Replaces any earlier predicate; only one is kept.
		known = who;
	}

	/** Ages the recognitions, then accumulates the watched faces and recognises. */
	public static void tick(Minecraft client) {
		LocalPlayer self = client.player;

		// Without a player or a level, everything is forgotten without telling the server, so
		// nothing carries into the next world.
		if (self == null || client.level == null) {
			GAZE.clear();
			RECOGNISED.clear();
			WHY.clear();

			return;
		}

		// Ageing runs before this tick's new recognitions, so a fresh one starts at held 0.
		for (var entry : RECOGNISED.entrySet()) {
			Recognition pair = entry.getValue();
			Player other = client.level.getPlayerByUUID(entry.getKey());
			// A player missing from the level counts as away.
			boolean near = other != null && other.distanceToSqr(self) <= FAR_SQ;

			pair.held++;
			pair.away = near ? 0 : pair.away + 1;
			// Saved before fade moves, so the renderer can interpolate across this tick.
			pair.prevFade = pair.fade;
			pair.fade = near
					? Math.min(FADE_TICKS, pair.fade + 1)
					: Math.max(0, pair.fade - 1);
		}

		// Dropped in a second pass; removing inside the loop above would break its iteration. Away
		// must pass 200 ticks (201 in a row), held must pass 6000.
		RECOGNISED.entrySet().removeIf(entry -> {
			boolean lost = entry.getValue().away > AWAY_LIMIT
					|| entry.getValue().held > HOLD_TICKS;

			if (lost) {
				report(entry.getKey(), false);
			}

			return lost;
		});

		// A stranger who left the level broke the gaze, so their count starts again.
		GAZE.keySet().removeIf(id -> client.level.getPlayerByUUID(id) == null);

		for (AbstractClientPlayer other : client.level.players()) {
			UUID id = other.getUUID();

			// You, known players, the recognised, and everyone while not critical lose any gaze
			// progress.
			if (other == self || !isStranger(id)) {
				GAZE.remove(id);
				continue;
			}

			// The count sits in an array so the record can hold a mutable int.
			Gaze gaze = GAZE.computeIfAbsent(id, existing -> new Gaze(new int[]{0}));
			String why = whyNotLooking(client, self, other);

			WHY.put(id, why);

			// Any break resets the count, so only an unbroken gaze recognises.
			if (why != null) {
				gaze.watched()[0] = 0;
			} else if (++gaze.watched()[0] >= TICKS_TO_RECOGNISE) {
				Recognition pair = recognise(id);

				// The recognised face fades in from nothing.
				pair.fade = 0;
				// Both at zero, so interpolation starts from nothing with no one-frame flash.
				pair.prevFade = 0;
				// The next tick sees the player as no stranger and would drop this entry anyway.
				GAZE.remove(id);
			}
		}
	}

	private static Recognition recognise(UUID id) {
		Recognition pair = new Recognition();

		// Replaces any existing entry, restarting the hold and the away count.
		RECOGNISED.put(id, pair);
		report(id, true);

		return pair;
	}

	/** Tells the server, if it listens for recognitions. */
	private static void report(UUID id, boolean recognised) {
		// Without the channel the recognition still happens, only locally.
		if (ClientPlayNetworking.canSend(RecognitionPayload.ID)) {
			ClientPlayNetworking.send(new RecognitionPayload(id, recognised));
		}
	}

	/**
	 * The reason the decision is not being made, or {@code null} while it is.
	 */
	private static @Nullable String whyNotLooking(Minecraft client, LocalPlayer self, AbstractClientPlayer other) {
		if (client.screen != null || client.isPaused()) {
			return "screen open";
		}

		if (self.hasEffect(MobEffects.BLINDNESS) || self.hasEffect(MobEffects.DARKNESS)) {
			return "blinded";
		}

		// A mimic only partly drawn does not count as a face.
		if (FriendMimics.friendAlpha(other) < 0.99f) {
			return "not fully drawn";
		}

		Vec3 eye = self.getEyePosition(1.0f);
		Vec3 end = eye.add(self.getViewVector(1.0f).scale(GAZE_DISTANCE));
		Vec3 head = other.getEyePosition();
		// A cube 0.7 across, centred on the eye position.
		AABB box = new AABB(
				head.x - HEAD, head.y - HEAD, head.z - HEAD,
				head.x + HEAD, head.y + HEAD, head.z + HEAD
		);

		Optional<Vec3> hit = box.clip(eye, end);

		if (hit.isEmpty()) {
			return "not on the head";
		}

		// A mimic closer than the head blocks the gaze.
		if (FriendMimics.firstMimicHit(eye, end) < hit.get().distanceTo(eye)) {
			return "mimic in front";
		}

		// So does any block between the eye and the head.
		BlockHitResult block = self.level().clip(new ClipContext(
				eye, hit.get(), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, self
		));

		return block.getType() == HitResult.Type.MISS ? null : "block in front";
	}

	/** Progress on both fronts, for the debug overlay. */
	public static String debug(UUID id) {
		Recognition pair = RECOGNISED.get(id);

		if (pair != null) {
			// Whole seconds, rounded down: held 100 leaves 5900 ticks, shown as 295 s.
			return String.format(Locale.ROOT, "%d s left", Math.max(0, HOLD_TICKS - pair.held) / 20);
		}

		Gaze gaze = GAZE.get(id);
		String why = WHY.get(id);

		// Rounded down: 45 ticks watched reads "gaze 2/3 s".
		return String.format(Locale.ROOT, "gaze %d/%d s%s",
				gaze == null ? 0 : gaze.watched()[0] / 20,
				TICKS_TO_RECOGNISE / 20,
				why == null ? "" : ", " + why
		);
	}

	/**
	 * How much of a recognised face to draw. One for anyone not recognised and for yourself.
	 *
	 * <p>Smoothstepped across the fade, so a face arrives with a blink instead of a line.
	 */
	public static float recognisedAlpha(Entity entity, float tickDelta) {
		Recognition pair = recognition(entity);

		if (pair == null) {
			return 1.0f;
		}

		// Interpolated fade over 20; fade 10 gives t 0.5, and smoothstep keeps that at 0.5.
		float t = Mth.lerp(tickDelta, pair.prevFade, pair.fade) / (float) FADE_TICKS;

		return t * t * (3.0f - 2.0f * t);
	}

	/**
	 * Whether this body is on its way out or in at all.
	 */
	public static boolean isFading(Entity entity) {
		Recognition pair = recognition(entity);

		// The prevFade check keeps the face fading through the frame after fade reaches full.
		return pair != null && (pair.fade < FADE_TICKS || pair.prevFade < FADE_TICKS);
	}

	/**
	 * Whether this recognised body has fully faded out.
	 */
	public static boolean isOutOfReach(Entity entity) {
		Recognition pair = recognition(entity);

		// Both at zero, so the interpolated alpha is exactly zero.
		return pair != null && pair.fade == 0 && pair.prevFade == 0;
	}

	private static Recognition recognition(Entity entity) {
		// Outside the critical state, or while a scene is drawn, recognised faces draw fully,
		// though their entries stay.
		if (!(entity instanceof Player)
				|| entity == Minecraft.getInstance().player
				|| !ClientMindState.isCritical()
				|| SceneRenderer.isDrawing()) {
			return null;
		}

		return RECOGNISED.get(entity.getUUID());
	}

	/** Never a stranger while a scene is being drawn. */
	public static boolean isStranger(Entity entity) {
		return entity instanceof AbstractClientPlayer player
				&& !SceneRenderer.isDrawing()
				&& isStranger(player.getUUID());
	}

	/** The stranger question by id alone. */
	public static boolean isStranger(UUID id) {
		LocalPlayer self = Minecraft.getInstance().player;

		return self != null
				&& !id.equals(self.getUUID())
				&& ClientMindState.isCritical()
				&& !RECOGNISED.containsKey(id)
				&& !known.test(id);
	}
}
