package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.entity.ShadowEntity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Someone asleep in a bed that should be empty.
 *
 * <p>At most once a night, at high enough severity, a shadow figure is spawned lying in a bed the
 * player can see from a distance. It is purely client-side. It fades as soon as the player gets
 * right beside the bed, or comes near while looking away, and also when the bed is gone or clarity
 * sets in.
 */
public final class StrangerInBed {

    private StrangerInBed() {}

    private static final float FROM = 0.40F;
    private static final int SCAN_EVERY = 200;      //ten seconds between looks at the room.
    private static final int RANGE = 32;
    private static final double MIN_SEEN = 14.0;    //it only appears at least this far away.
    private static final double NEAR = 9.0;         //closer than this while looking away, it goes.
    private static final double BESIDE = 4.0;       //closer than this, it goes regardless.
    private static final double SEEN_COS = Math.cos(Math.toRadians(45.0));   //the bed must be inside this view cone for it to appear.
    private static final double AWAY_COS = Math.cos(Math.toRadians(70.0));   //outside this wider cone counts as looking away.
    private static final int LIFETIME = 3600;       //three minutes.

    private static int scan = SCAN_EVERY;
    /**
     * Starts at -1 so that the first day, day 0, is not counted as already used.
     */
    private static long lastNight = -1L;
    private static @Nullable ShadowEntity figure;
    private static @Nullable BlockPos bed;          //the HEAD the figure is keyed to.

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(StrangerInBed::tick);
        TestTriggers.register("stranger_bed", client -> {
            // Uses a short minimum and no view check so the test can pick a bed right next to the
            // player.
            BlockPos head = findBed(client.level, client.player, 2.0, false);
            if (head != null) {
                appear(client.level, head);
            }
        });
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        ClientLevel world = client.level;
        // Without a player or level, any figure is dropped so that it does not carry over into the
        // next world.
        if (player == null || world == null) {
            gone();
            return;
        }
        if (client.isPaused()) {
            return;
        }
        // Only one figure at a time. While it exists, no scanning happens.
        if (figure != null) {
            watch(world, player);
            return;
        }
        // Counts down by DebugHud.SPEED each tick, so a larger value shortens the wait between
        // scans.
        if ((scan -= DebugHud.SPEED) > 0) {
            return;
        }
        scan = SCAN_EVERY;

        // Day time wraps every 24000 ticks. The quotient is the day index, which stays the same
        // across the whole 13000 to 23000 night window.
        long time = world.getDayTime() % 24000L;
        long night = world.getDayTime() / 24000L;
        if (time < 13000L || time > 23000L || night == lastNight) {
            return;    //only at night, and at most once per night.
        }
        if (Clarity.isClear() || TangleShadows.inTangle(world) || ClientMindState.severity(MindworksDementia.ILLNESS_ID) < FROM
                || player.getRandom().nextFloat() >= 0.3F * ClientMindState.severity(MindworksDementia.ILLNESS_ID)) {
            return;
        }
        BlockPos head = findBed(world, player, MIN_SEEN, true);
        if (head != null) {
            // The night is only used up once a bed is found, so scans that find no bed can try
            // again later the same night.
            lastNight = night;
            appear(world, head);
        }
    }

    /**
     * The nearest bed head at least {@code min} away, optionally only those inside the player's view cone.
     */
    private static @Nullable BlockPos findBed(ClientLevel world, LocalPlayer player, double min, boolean mustBeSeen) {
        BlockPos at = player.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // This box is 65 by 13 by 65 blocks, about 55,000 lookups per scan. betweenClosed yields
        // one reused mutable position, so a kept result must be made immutable.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-RANGE, -6, -RANGE), at.offset(RANGE, 6, RANGE))) {
            BlockState state = world.getBlockState(pos);
            if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.HEAD) {
                continue;    //only the head half counts, so each bed is considered once.
            }
            Vec3 centre = Vec3.atCenterOf(pos);
            double distance = centre.distanceTo(player.getEyePosition());
            if (distance < min || distance >= bestDistance) {
                continue;
            }
            // Both vectors are unit length, so the dot product is the cosine of the angle. The bed
            // must lie within 45 degrees of where the player is looking.
            if (mustBeSeen && centre.subtract(player.getEyePosition()).normalize().dot(player.getViewVector(1.0F)) < SEEN_COS) {
                continue;
            }
            best = pos.immutable();
            bestDistance = distance;
        }
        return best;
    }

    private static void appear(ClientLevel world, BlockPos head) {
        float yaw = world.getBlockState(head).getValue(BedBlock.FACING).toYRot();
        // If spawning returns null, nothing is tracked. In the scheduled path the night has
        // already been spent.
        figure = ShadowDirector.spawnScripted(world, Vec3.atBottomCenterOf(head), yaw, 0.0F, false, LIFETIME, false);
        if (figure != null) {
            figure.setSleepingPos(head);    //lying-down pose.
            bed = head;
            DebugHud.event("stranger in bed");
        }
    }

    private static void watch(ClientLevel world, LocalPlayer player) {
        if (figure.isRemoved() || bed == null || !(world.getBlockState(bed).getBlock() instanceof BedBlock) || Clarity.isClear()) {
            gone();   //the figure expired, the bed is gone, or clarity set in.
            return;
        }
        if (!figure.isSleeping()) {
            figure.setSleepingPos(bed);    //keep it lying down.
        }
        Vec3 centre = Vec3.atCenterOf(bed);
        double distance = centre.distanceTo(player.getEyePosition());
        boolean looking = centre.subtract(player.getEyePosition()).normalize().dot(player.getViewVector(1.0F)) > AWAY_COS;
        // Appearing needs at least 14 blocks. Fading happens under 4 blocks, or under 9 while the
        // bed is more than 70 degrees off the view. An angle between 45 and 70 degrees still
        // counts as looking.
        if (distance < BESIDE || (distance < NEAR && !looking)) {
            gone();    //right beside the bed, or near it while looking away.
        }
    }

    /**
     * Safe to call repeatedly, and it always clears the bed key even when no figure exists.
     */
    private static void gone() {
        if (figure != null) {
            ShadowDirector.fade(figure, 1);
            figure = null;
        }
        bed = null;
    }
}
