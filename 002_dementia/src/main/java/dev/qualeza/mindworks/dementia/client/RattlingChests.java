package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Awareness;
import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.entity.ShadowEntity;
import dev.qualeza.mindworks.net.StressPayload;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The figure behind the chest. Near home, a shadow walks a route through the
 * house to the nearest chest or barrel and rattles it; in the Tangle, a
 * remembered chest or door rattles by itself. When the rattle ends, or the
 * figure is struck, it turns to stare a moment and then fades. Clarity drives
 * all of it off. Everything here is local to this client.
 */
public final class RattlingChests {
	private RattlingChests() {}

	/** Severity from which it starts. */
	private static final float FROM = 0.5F;
	/** How near the bed the player must be for the figure to come. */
	private static final double HOME_RANGE = 24;
	/** How far from the bed a chest or barrel may be. */
	private static final int TARGET_RANGE = 12;
	/** The shadow's pace, in blocks per tick. */
	private static final double WALK_SPEED = 0.12;
	/** Sixty seconds of walking is a pathfinding accident, not a guest. */
	private static final int WALK_LIMIT = 1200;
	/** How near a Tangle chest or door must be for it to rattle. */
	private static final double TANGLE_RANGE = 6;
	/** Ticks near Tangle chests or doors before one may rattle. */
	private static final int TANGLE_LINGER = 20 * 45;
	private static final float TANGLE_CHANCE = 0.0025F;
	/** How long the figure stands and stares. */
	private static final int STARE_TICKS = 3 * 20;
	/** How far a swing reaches the figure. */
	private static final double HIT_REACH = 4.5;
	/** Debug speed hurries the timers. */
	private static final int DEBUG_SPEED = DebugHud.SPEED;

	private static ClientLevel world;
	/** Ticks until the figure may come: once in a while, not every night. */
	private static int cooldown = 20 * 120;
	private static int lingering;
	/** The figure coming for the chest. */
	private static ShadowEntity walker;
	/** Ticks spent walking this stint, capped above. */
	private static int walked;
	/** The chest it is coming for; null for a Tangle rattle. */
	private static BlockPos target;
	private static List<Vec3> route = List.of();
	private static BlockPos lastCell;
	private static int leg;
	/** Where the rattle sounds. */
	private static Vec3 sound;
	/** Whether the rattle is a door rather than a chest. */
	private static boolean door;
	/** The remembered block that rattles in the Tangle. */
	private static BlockState rattled;
	private static int rattle;
	/** Ticks until the next knock. */
	private static int nextKnock;
	/** Ticks left to stand still at the breaking point, and be looked at. */
	private static int staring;
	/** Whether the attack key was held last tick: swings are edges, not holds. */
	private static boolean attackHeld;

	public static boolean isRattling() {
		return rattle > 0;
	}

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(RattlingChests::tick);
		TestTriggers.register("chest_figure", RattlingChests::testFigure);
		TestTriggers.register("chest_rattle", RattlingChests::testRattle);
	}

	/** The figure, now: walks to the nearest chest or barrel at home. */
	private static void testFigure(Minecraft client) {
		stop();
		world = client.level;
		BlockPos bed = HomeMemory.bed();
		spawn(client.player, bed != null ? bed : client.player.blockPosition(), world.getRandom());
		if (walker == null)
			client.player.displayClientMessage(Component.literal("No chest or barrel within " + TARGET_RANGE + " blocks of home"), false);
	}

	/** One Tangle chest's or door's worth of rattle, now. */
	private static void testRattle(Minecraft client) {
		stop();
		world = client.level;
		List<TangleHouses.Usable> near = TangleHouses.usables(client.player.position(), 16);
		if (near.isEmpty()) {
			client.player.displayClientMessage(Component.literal("No Tangle chest or door within 16 blocks"), false);
			return;
		}
		TangleHouses.Usable usable = near.get(0);
		target = null;
		sound = usable.pos();
		door = usable.state().getBlock() instanceof net.minecraft.world.level.block.DoorBlock;
		rattled = usable.state();
		startRattle(world.getRandom());
	}

	private static void tick(Minecraft client) {
		// A new world drops the figure and any rattle.
		if (client.level != world) {
			walker = null;
			rattle = 0;
			world = client.level;
		}
		LocalPlayer player = client.player;
		if (player == null || world == null || client.isPaused())
			return;
		RandomSource random = world.getRandom();
		if (Clarity.isClear()) {
			stop(); // clarity drives off whatever was coming
			return;
		}
		if (staring > 0) {
			stare(player);
			return;
		}
		// Struck: it stops and turns to stare.
		if (walker != null && struck(client, player)) {
			hit();
			return;
		}
		// The shadow crosses the room first; the rattle is the breaking point.
		if (walker != null && rattle == 0) {
			walk(player, random);
			return;
		}
		if (rattle > 0) {
			knock(player, random);
			return;
		}
		float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
		if (severity < FROM) {
			lingering = 0;
			return;
		}
		// In the Tangle there is no home to walk in from: the remembered
		// house rattles instead.
		if (TangleShadows.inTangle(world)) {
			tangle(player, random);
			return;
		}
		if (--cooldown > 0)
			return;
		cooldown = (20 * (180 + random.nextInt(240))) / DEBUG_SPEED;
		BlockPos bed = HomeMemory.bed();
		if (bed != null && bed.closerToCenterThan(player.position(), HOME_RANGE))
			spawn(player, bed, random);
	}

	/** In the Tangle the figure is always a rattle: the remembered house. */
	private static void tangle(LocalPlayer player, RandomSource random) {
		List<TangleHouses.Usable> near = TangleHouses.usables(player.position(), TANGLE_RANGE);
		if (near.isEmpty()) {
			lingering = 0;
			return;
		}
		lingering++;
		if (lingering < TANGLE_LINGER / DEBUG_SPEED || random.nextFloat() >= TANGLE_CHANCE * DEBUG_SPEED)
			return;
		TangleHouses.Usable usable = near.get(random.nextInt(near.size()));
		target = null;
		sound = usable.pos();
		door = usable.state().getBlock() instanceof net.minecraft.world.level.block.DoorBlock;
		rattled = usable.state();
		startRattle(random);
		DebugHud.event("a " + (door ? "door" : "chest") + " in the Tangle rattles");
	}

	/**
	 * The chest or barrel within TARGET_RANGE of the bed that is nearest the
	 * player, and a route to it. Trapped is a chest too.
	 */
	private static void spawn(LocalPlayer player, BlockPos bed, RandomSource random) {
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		for (BlockPos pos : BlockPos.withinManhattan(bed, TARGET_RANGE, 4, TARGET_RANGE)) {
			Block block = world.getBlockState(pos).getBlock();
			if (!(block instanceof ChestBlock) && !(block instanceof BarrelBlock))
				continue;
			double d = pos.distToCenterSqr(player.position());
			if (d < bestDistance) {
				best = pos.immutable();
				bestDistance = d;
			}
		}
		if (best == null)
			return;
		List<Vec3> path = HousePath.find(world, best, random);
		if (path == null)
			return;
		walker = ShadowDirector.spawnScripted(world, path.get(0), 0, 0, false, 20 * 80, false);
		if (walker == null)
			return;
		route = path;
		lastCell = BlockPos.containing(path.get(0));
		leg = 1;
		target = best;
		door = false;
		sound = Vec3.atCenterOf(best);
		walked = 0;
		DebugHud.event("a figure comes for the chest (" + (path.size() - 2) + " turns)");
	}

	/** Move the figure a tick's worth along its route. Slower than
	 *  running, on purpose. */
	private static void walk(LocalPlayer player, RandomSource random) {
		ShadowEntity e = walker;
		if (e.isRemoved() || e.isFadingOut()) {
			walker = null;
			return;
		}
		if (++walked > WALK_LIMIT) {
			stop();
			return;
		}
		Vec3 goal = route.get(leg);
		Vec3 to = goal.subtract(e.position());
		double length = to.length();
		if (length <= WALK_SPEED) {
			e.setPos(goal);
			if (++leg < route.size())
				return;
			// At the chest: face it, look down at it, and rattle.
			Vec3 chest = Vec3.atCenterOf(target).subtract(e.position());
			face(e, chest);
			e.setXRot(20);
			startRattle(random);
			Awareness.notice();
			if (ClientPlayNetworking.canSend(StressPayload.ID))
				ClientPlayNetworking.send(new StressPayload(11));
			return;
		}
		if (to.horizontalDistanceSqr() > 1.0E-4)
			face(e, to);
		e.setPos(e.position().add(to.scale(WALK_SPEED / length)));
		BlockPos cell = e.blockPosition();
		if (!cell.equals(lastCell)) {
			HousePath.passing(world, lastCell, false);
			HousePath.passing(world, cell, true);
			lastCell = cell;
		}
	}

	/** Turn the whole figure, body and head, toward a direction. */
	private static void face(ShadowEntity e, Vec3 to) {
		float yaw = (float) (Mth.atan2(to.z, to.x) * 57.29577951308232) - 90F;
		e.setYRot(yaw);
		e.setYBodyRot(yaw);
		e.setYHeadRot(yaw);
	}

	private static void startRattle(RandomSource random) {
		rattle = walker != null ? 80 + random.nextInt(60) : 30 + random.nextInt(50);
		nextKnock = 0;
	}

	private static void knock(LocalPlayer player, RandomSource random) {
		rattle--;
		if (--nextKnock <= 0) {
			SoundEvent event = door ? doorSound(true) : SoundEvents.CHEST_OPEN;
			world.playSound(player, sound.x, sound.y, sound.z, event, SoundSource.BLOCKS,
					0.5F + random.nextFloat() * 0.3F, 0.9F + random.nextFloat() * 0.25F);
			nextKnock = 2 + random.nextInt(3);
		}
		if (rattle <= 0) {
			if (walker != null)
				staring = STARE_TICKS; // it knows you know
			else
				stop();
		}
	}

	/** A fresh swing, within reach, that lands on the figure before any block. */
	private static boolean struck(Minecraft client, LocalPlayer player) {
		boolean pressed = client.options.keyAttack.isDown();
		boolean down = pressed && !attackHeld;
		attackHeld = pressed;
		if (!down || client.screen != null || walker == null)
			return false;
		// A block nearer than the figure takes the swing instead.
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getViewVector(1F).scale(HIT_REACH));
		Optional<Vec3> at = walker.getBoundingBox().inflate(0.2).clip(eye, end);
		if (at.isEmpty())
			return false;
		HitResult block = client.hitResult;
		return !(block != null && block.getType() == HitResult.Type.BLOCK
				&& block.getLocation().distanceToSqr(eye) < at.get().distanceToSqr(eye));
	}

	/** Struck: the rattle ends and the figure stares. */
	private static void hit() {
		rattle = 0;
		staring = STARE_TICKS;
	}

	/** Stand still a moment, turned toward you, then fade. */
	private static void stare(LocalPlayer player) {
		ShadowEntity e = walker;
		if (e == null || e.isRemoved()) {
			staring = 0;
			stop();
			return;
		}
		Vec3 to = player.getEyePosition().subtract(e.getEyePosition());
		float yaw = (float) (Mth.atan2(to.z, to.x) * 57.29577951308232) - 90F;
		float pitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * 57.29577951308232);
		// Turn the head over twelve ticks, not at once.
		float turned = STARE_TICKS - staring + 1;
		e.setYHeadRot(Mth.rotLerp(Math.min(1F, turned / 12F), e.getVisualRotationYInDegrees(), yaw));
		e.setXRot(Mth.lerp(Math.min(1F, turned / 12F), 20F, pitch));
		if (--staring == 0)
			stop();
	}

	/** The door's own sound when the target or the rattled block is a door, else a wooden door's. */
	private static SoundEvent doorSound(boolean open) {
		BlockState state = target != null ? world.getBlockState(target) : rattled;
		if (state != null && state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock door)
			return open ? door.type().doorOpen() : door.type().doorClose();
		return open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE;
	}

	private static void stop() {
		if (walker != null) {
			ShadowDirector.fade(walker, 30);
			walker = null;
		}
		rattle = 0;
		staring = 0;
		lingering = 0;
		target = null;
	}
}
