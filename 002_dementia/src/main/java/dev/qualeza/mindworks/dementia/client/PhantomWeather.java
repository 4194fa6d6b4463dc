package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.Distortions;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.net.StressPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Dementia rain: a rainstorm that only the mind is making. Gradual, like the
 * visions — sometimes the sky turns over and the rain comes down for a while,
 * then it eases and goes. Purely rendering: {@code isRaining()} stays false
 * and no block ever knows.
 */
public final class PhantomWeather {
	private PhantomWeather() {}

	private static final float FROM = 0.35F;
	/** Ease per tick — the sky turning over, not snapping on. */
	private static final float EASE = 1F / 240F;
	/** The ease when clarity comes: the sky clears quick. */
	private static final float CLARITY_EASE = 0.05F;
	/** Odds a mindmade storm carries thunder. */
	private static final float STORM_CHANCE = 0.35F;
	/** Thunder lands out at the edge of hearing, never on the player. */
	private static final int MIN_THUNDER_DISTANCE = 48;
	private static final int MAX_THUNDER_DISTANCE = 128;

	/** Debug speed hurries the weather with the rest. */
	private static final int DEBUG_SPEED = DebugHud.SPEED;
	private static ClientLevel world;
	private static int cooldown = (20 * 60 * 3) / DEBUG_SPEED;
	private static int duration;
	private static boolean storm;
	private static int thunderCooldown;
	private static float rain;
	private static float prevRain;

	public static void init() {
		Distortions.registerWeather(new Distortions.Weather() {
			@Override
			public float rain(float tickDelta) {
				return Mth.lerp(tickDelta, prevRain, rain);
			}

			@Override
			public float thunder(float tickDelta) {
				return storm ? rain(tickDelta) : 0F;
			}
		});
	}

	public static void tick(Minecraft client) {
		if (client.level != world) {
			world = client.level;
			duration = 0;
			prevRain = rain = 0F;
		}
		LocalPlayer player = client.player;
		if (player == null || world == null || client.isPaused())
			return;
		prevRain = rain;
		float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);

		// Only outdoors, like the real thing: a sky and no ceiling.
		boolean open = world.dimensionType().hasSkyLight() && !world.dimensionType().hasCeiling();
		if (duration > 0)
			duration--;
		boolean clear = Clarity.isClear();
		float target = duration > 0 && open && severity >= FROM && !clear ? 1F : 0F;
		float ease = clear ? CLARITY_EASE : EASE;
		rain = rain < target ? Math.min(target, rain + ease) : Math.max(target, rain - ease);
		if (rain <= 0F && duration <= 0)
			storm = false;

		// Thunder rolls only once the rain is heavy.
		if (storm && rain > 0.8F && --thunderCooldown <= 0) {
			RandomSource random = world.getRandom();
			thunderCooldown = (15 + random.nextInt(30)) * 20 / DEBUG_SPEED;
			thunder(player, random);
		}

		if (severity < FROM || !open || rain > 0F || duration > 0 || --cooldown > 0)
			return;
		RandomSource random = world.getRandom();
		int speed = DEBUG_SPEED * (ClientMindState.isCritical() ? 2 : 1);
		cooldown = (int) ((240 + random.nextInt(360)) * 20 * (1.3F - severity)) / speed;
		if (world.isRaining())
			return; // a real storm needs no help
		duration = (60 + random.nextInt(120)) * 20;
		storm = random.nextFloat() < STORM_CHANCE;
		thunderCooldown = (10 + random.nextInt(20)) * 20 / DEBUG_SPEED;
		DebugHud.event(storm ? "phantom storm" : "phantom rain");
	}

	/** A crack out past the horizon, and a jolt of stress with it. */
	private static void thunder(LocalPlayer player, RandomSource random) {
		double angle = random.nextDouble() * Math.PI * 2;
		double distance = MIN_THUNDER_DISTANCE + random.nextDouble() * (MAX_THUNDER_DISTANCE - MIN_THUNDER_DISTANCE);
		world.playLocalSound(player.getX() + Math.cos(angle) * distance, player.getY(), player.getZ() + Math.sin(angle) * distance,
				SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 10000F, 0.8F + random.nextFloat() * 0.2F, false);
		ClientPlayNetworking.send(new StressPayload(7));
		DebugHud.event("phantom thunder " + (int) distance + " blocks away");
	}
}
