package dev.qualeza.mindworks.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.qualeza.mindworks.MindworksCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.slf4j.LoggerFactory;

/**
 * A fullscreen post-processing chain (desaturate, fade, blur, ghost, vignette, pulse, warmth, glow)
 * whose intensity follows the mind state this client has been sent.
 *
 * <p>Two numbers drive it: the worst severity, and distress. Neither number is ever drawn.
 *
 * <p>Every target is computed per tick and eased towards per frame, so the screen never jumps.
 */
public final class MindShader {
	private static final ResourceLocation CHAIN = MindworksCore.id("shaders/post/mind.json");

	// Must match the names declared in mindworks_mind.json, in the same order.
	private static final String[] UNIFORMS = {
			"Desaturation", "Fade", "EdgeBlur", "Ghost", "Vignette", "Pulse", "Warmth", "Glow"
	};

	private static final int DESATURATION = 0;
	private static final int FADE = 1;
	private static final int EDGE_BLUR = 2;
	private static final int GHOST = 3;
	private static final int VIGNETTE = 4;
	// HeartRate and Clock are fed separately.
	private static final int PULSE = 5;
	private static final int WARMTH = 6;
	private static final int GLOW = 7;

	/** How far distress must rise in one tick to count as a jolt. */
	private static final float JOLT_STEP = 0.10f;
	/** Easing speed per tick. */
	private static final float EASE_PER_TICK = 0.06f;
	/** Faster easing for a rising vignette. */
	private static final float JOLT_EASE_PER_TICK = 0.5f;
	/**
	 * Below this every uniform counts as off and the chain is not run.
	 */
	private static final float OFF = 0.002f;

	/**
	 * Targets are set per tick; current values ease towards them per frame.
	 */
	private static final float[] TARGET = new float[UNIFORMS.length];
	private static final float[] CURRENT = new float[UNIFORMS.length];

	/** Beats per minute. */
	private static float heartRate = 60.0f;

	private static float jolt;   // rises with a sudden jump in distress, decays quickly
	private static float wave;   // 0..1, set on becoming critical; decays in 3 s
	private static float lastDistress;
	private static boolean wasCritical;
	private static float clock;  // seconds, fed to the shader

	/** Sources that want to desaturate the world without being a sickness. */
	private static final List<Supplier<Float>> GREYS = new ArrayList<>();
	/** Things that want to glow. */
	private static final List<Supplier<Float>> GLOWS = new ArrayList<>();
	/** Things that lift the effect. */
	private static final List<Supplier<Float>> CLEARS = new ArrayList<>();

	/** The strongest clear source, eased. */
	private static float clear;

	/**
	 * Built on first use; dropped on every resource reload.
	 */
	private static PostChain processor;

	/**
	 * Set when the chain fails to build, so it is not retried each frame; cleared on reload.
	 */
	private static boolean failed;

	/** What the processor was last sized to. */
	private static int width;
	private static int height;

	private MindShader() {
	}

	/**
	 * Something that wants the screen grey on its own business. Each call returns wherever that
	 * thing's own intensity has been eased to; the shader takes whichever is strongest.
	 */
	public static void registerGrey(Supplier<Float> grey) {
		// Sources are never removed and are polled every tick.
		GREYS.add(grey);
	}

	/** Something that wants the field to brighten around it. */
	public static void registerGlow(Supplier<Float> glow) {
		GLOWS.add(glow);
	}

	/** Something that wants a troubled mind to be able to see straight. */
	public static void registerClear(Supplier<Float> lift) {
		CLEARS.add(lift);
	}

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(MindShader::tick);

		ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
				.registerReloadListener(new SimpleSynchronousResourceReloadListener() {
					@Override
					public ResourceLocation getFabricId() {
						return MindworksCore.id("mind_shader");
					}

					@Override
					public void onResourceManagerReload(ResourceManager resources) {
						// The chain is rebuilt from the new resources, and a failed one gets
						// another try.
						MindShader.close();
						failed = false;
					}
				});
	}

	private static void tick(Minecraft client) {
		// Frozen while paused.
		if (client.isPaused()) {
			return;
		}

		float severity = ClientMindState.maxSeverity();
		float distress = ClientMindState.distress();
		float calm = ClientMindState.calm();

		// A jolt is something sudden: a tenth of the scale or more arriving in one tick.
		if (distress - lastDistress >= JOLT_STEP) {
			jolt = 1.0f;
		}

		lastDistress = distress;

		boolean critical = ClientMindState.isCritical();

		// Becoming critical sends a wave that fades over three seconds.
		if (critical && !wasCritical) {
			wave = 1.0f;
		}

		wasCritical = critical;

		// The jolt lasts 20 ticks (one second), the wave 60 (three).
		jolt = Math.max(0.0f, jolt - 0.05f);
		wave = Math.max(0.0f, wave - 0.016666668f);

		// Desaturation starts early and rises with severity; the wave adds to it.
		TARGET[DESATURATION] = Mth.clamp(
				smooth(0.30f, 0.85f, severity) * 0.65f + (critical ? 0.15f : 0.0f) - 0.20f * calm + 0.30f * wave,
				0.0f, 0.95f
		);

		// Anything that wants the screen grey on its own business (a song, say) only ever pushes it
		// further.
		for (Supplier<Float> grey : GREYS) {
			TARGET[DESATURATION] = Math.max(TARGET[DESATURATION], Mth.clamp(grey.get(), 0.0f, 0.95f));
		}

		// Full severity with no wave gives 0.55.
		TARGET[FADE] = Mth.clamp(smooth(0.50f, 1.0f, severity) * 0.55f + 0.40f * wave, 0.0f, 0.90f);

		TARGET[EDGE_BLUR] = smooth(0.60f, 0.85f, severity) * 0.80f;

		// Ghosting only while critical.
		TARGET[GHOST] = critical
				? 0.40f + 0.60f * smooth(0.85f, 1.0f, severity)
				: 0.0f;

		// Vignette tightens early, with jolts and awareness flashes; breathing eases it.
		float breath = Breath.strength();

		// Not clamped: full distress, a fresh jolt and a full flash reach 1.3, and full breath
		// halves that.
		TARGET[VIGNETTE] = (smooth(0.10f, 1.0f, distress) * 0.6f + 0.5f * jolt + 0.2f * Awareness.flash())
				* (1.0f - 0.5f * breath);

		TARGET[PULSE] = Mth.clamp(smooth(0.35f, 1.0f, distress) + 0.5f * jolt, 0.0f, 1.0f);

		// Warmth follows calm and breath, with a little more while comfort is held.
		TARGET[WARMTH] = Math.min(1.0f, 0.60f * calm + 0.30f * breath + (ClientComfort.holding() ? 0.25f : 0.0f));

		// Reset each tick, so the glow ends when its sources drop.
		TARGET[GLOW] = 0.0f;

		for (Supplier<Float> glow : GLOWS) {
			TARGET[GLOW] = Math.max(TARGET[GLOW], Mth.clamp(glow.get(), 0.0f, 1.0f));
		}

		// The strongest clear source lifts the effect, eased.
		float lift = 0.0f;

		for (Supplier<Float> c : CLEARS) {
			lift = Math.max(lift, Mth.clamp(c.get(), 0.0f, 1.0f));
		}

		// Eased per tick, not per frame, so it freezes while paused.
		clear += (lift - clear) * EASE_PER_TICK;

		// 60 bpm at rest, 130 at full distress, 170 with full dread as well.
		heartRate = 60.0f + 70.0f * distress + 40.0f * SongPlayer.dread();
	}

	/**
	 * Smoothstep between {@code from} and {@code to}. Severity changes a little and often, and a
	 * hard curve would make the world judder as it crosses a band boundary.
	 */
	private static float smooth(float from, float to, float value) {
		// From must be below to.
		float t = Mth.clamp((value - from) / (to - from), 0.0f, 1.0f);

		return t * t * (3.0f - 2.0f * t);
	}

	/**
	 * The current desaturation, after clarity.
	 */
	public static float desaturation() {
		return CURRENT[DESATURATION] * unclear();
	}

	/**
	 * The current fade, after clarity.
	 */
	public static float fade() {
		return CURRENT[FADE] * unclear();
	}

	public static void render(DeltaTracker delta) {
		float frame = delta.getGameTimeDeltaTicks();

		// Frame delta is in ticks; twenty make a second.
		clock += frame / 20.0f;

		boolean any = false;

		for (int i = 0; i < CURRENT.length; i++) {
			// A rising vignette eases in faster than anything else.
			float rate = (i == VIGNETTE && TARGET[i] > CURRENT[i]) ? JOLT_EASE_PER_TICK : EASE_PER_TICK;

			// Frame-rate independent: two half-tick frames at rate 0.06 each close 1-(0.94)^0.5,
			// about 0.0305, together closing the same 6% one full tick would.
			CURRENT[i] += (TARGET[i] - CURRENT[i]) * (1.0f - (float) Math.pow(1.0f - rate, frame));

			any |= CURRENT[i] > OFF;
		}

		// The chain is only built once something is visible.
		if (!any || failed || !load()) {
			return;
		}

		RenderTarget screen = Minecraft.getInstance().getMainRenderTarget();

		// Resized whenever the window changes; width -1 after a load forces the first resize.
		if (screen.width != width || screen.height != height) {
			width = screen.width;
			height = screen.height;

			processor.resize(width, height);
		}

		float unclear = unclear();

		for (int i = 0; i < UNIFORMS.length; i++) {
			// Warmth and glow are not dimmed by clarity.
			processor.setUniform(UNIFORMS[i], i == WARMTH || i == GLOW ? CURRENT[i] : CURRENT[i] * unclear);
		}

		processor.setUniform("HeartRate", heartRate);
		// Wrapped to keep float precision in the shader.
		processor.setUniform("Clock", clock % 3600.0f);

		// Reset the render state before the chain runs.
		RenderSystem.disableBlend();
		RenderSystem.disableDepthTest();
		RenderSystem.resetTextureMatrix();

		processor.process(frame);
	}

	/**
	 * The share of the effect that survives clarity, glow or a clear source; the strongest of
	 * them wins.
	 */
	private static float unclear() {
		// Clarity 0.3, glow 0.5 and clear 0.2 leave 0.5 of the effect.
		return 1.0f - Math.max(Math.max(Clarity.strength(), CURRENT[GLOW]), clear);
	}

	private static boolean load() {
		if (processor != null) {
			return true;
		}

		Minecraft client = Minecraft.getInstance();

		try {
			processor = new PostChain(
					client.getTextureManager(),
					client.getResourceManager(),
					client.getMainRenderTarget(),
					CHAIN
			);

			// Forces a resize on the next render.
			width = -1;

			return true;
		} catch (Exception e) {
			// Fail quietly; the effect stays off until the next resource reload.
			LoggerFactory.getLogger("mindworks/shader").warn("screen effect disabled: {}", e.toString());

			failed = true;

			return false;
		}
	}

	private static void close() {
		if (processor != null) {
			processor.close();

			processor = null;
		}
	}

	/**
	 * Where the current beat is, in {@code [0, 1)}. Exported so the audio can lock onto it: the
	 * thump has to come from the same clock as the throb, or they stop being the same beat.
	 */
	public static float heartPhase() {
		// Worked from the whole clock, so a change in heart rate shifts the phase at once, not
		// only its speed. At 90 bpm, 10 s gives 15 beats, phase 0.
		float beats = clock * heartRate / 60.0f;

		return beats - (float) Math.floor(beats);
	}

	/** The effective uniforms, for the debug overlay. */
	public static String debugLine() {
		return String.format(Locale.ROOT,
				"fx desat %.2f fade %.2f blur %.2f ghost %.2f vig %.2f pulse %.2f warm %.2f heart %.0f",
				CURRENT[DESATURATION], CURRENT[FADE], CURRENT[EDGE_BLUR], CURRENT[GHOST],
				CURRENT[VIGNETTE], CURRENT[PULSE], CURRENT[WARMTH], heartRate
		);
	}
}
