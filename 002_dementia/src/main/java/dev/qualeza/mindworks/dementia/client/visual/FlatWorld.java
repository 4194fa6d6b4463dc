package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** Now and then the world is drawn flat for a while, fading in and out: often inside the tangle, rarely outside it once the illness is severe enough. Clarity ends a fit and holds off the next. */
final class FlatWorld {
	/** wait between fits inside the tangle, in ticks */
	private static final int MIN_GAP = 20 * 45;
	private static final int MAX_GAP = 20 * 150;
	/** wait between fits outside the tangle, in ticks */
	private static final int OUTSIDE_MIN_GAP = 20 * 60 * 20;
	private static final int OUTSIDE_MAX_GAP = 20 * 120 * 20;
	/** the severity outside, and the tangle intensity inside, from which fits may come */
	private static final float OUTSIDE_FROM = 0.5f;
	private static final float TANGLE_FROM = 0.3f;
	private static final int MIN_HOLD = 20 * 8;
	private static final int MAX_HOLD = 20 * 20;
	private static final float FADE_TICKS = 40f;

	private static TanglePost post;
	private static int gap = FlatWorld.OUTSIDE_MIN_GAP;   // first wait after loading
	private static int hold;
	private static float strength;

	private FlatWorld() {
	}

	static void init() {
		post = new TanglePost("tangle_flat");
		TestTriggers.register("tangle_flat", FlatWorld::start);
	}

	static void tick(Minecraft client) {
		if (client.player == null || client.level == null || client.isPaused()) {
			return;
		}
		boolean inside = TangleVisuals.active();
		// Only an outside wait can exceed 3000 ticks, so this catches the first tick inside after
		// one.
		if (inside && FlatWorld.gap > MAX_GAP) {
			FlatWorld.gap = MIN_GAP;   // entering the tangle cuts a long outside wait short
		}
		if (Clarity.isClear()) {
			FlatWorld.hold = 0;   // clarity ends the fit
		}
		if (FlatWorld.hold > 0) {
			FlatWorld.hold--;
			// Fades in by 1/40 per tick, reaching full after 40 ticks; the shortest fit lasts 160.
			FlatWorld.strength = Math.min(1f, FlatWorld.strength + 1f / FADE_TICKS);
			return;
		}
		// Fades out at the same rate once a fit ends, even on ticks where the checks below return
		// early.
		FlatWorld.strength = Math.max(0f, FlatWorld.strength - 1f / FADE_TICKS);
		if (inside && TangleVisuals.intensity() < TANGLE_FROM) {
			return;
		}
		if (!inside && ClientMindState.severity(MindworksDementia.ILLNESS_ID) < OUTSIDE_FROM) {
			return;
		}
		// The gap counts down only while not clear, by the tangle's pace inside or DebugHud.SPEED
		// outside.
		if (!Clarity.isClear() && (FlatWorld.gap -= inside ? TangleVisuals.pace() : DebugHud.SPEED) <= 0) {
			// The new gap is 900 to 2999 ticks inside, 24000 to 47999 outside.
			FlatWorld.gap = inside ? MIN_GAP + client.level.getRandom().nextInt(MAX_GAP - MIN_GAP)
					: OUTSIDE_MIN_GAP + client.level.getRandom().nextInt(OUTSIDE_MAX_GAP - OUTSIDE_MIN_GAP);
			start(client);
		}
	}

	/** starts a fit of random length */
	private static void start(Minecraft client) {
		// 160 to 399 ticks.
		FlatWorld.hold = MIN_HOLD + client.level.getRandom().nextInt(MAX_HOLD - MIN_HOLD);
	}

	/** whether the flat effect is visible at all */
	static boolean showing() {
		return FlatWorld.strength > 0f;
	}

	static void render(DeltaTracker counter) {
		// Nothing is drawn once the fit has faded out.
		if (FlatWorld.strength <= 0f || !FlatWorld.post.begin()) {
			return;
		}
		FlatWorld.post.set("Strength", FlatWorld.strength);
		FlatWorld.post.draw(counter);
	}
}
