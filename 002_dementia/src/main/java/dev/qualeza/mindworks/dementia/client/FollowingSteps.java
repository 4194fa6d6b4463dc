/*
 * Plays phantom footsteps behind a walking player, driven entirely by the tick handler that init
 * registers. While the player walks on the ground at or above severity FROM, a countdown runs;
 * when it ends, a bout of steps begins whose direction is fixed once, opposite the player's
 * horizontal facing at that moment. Each later tick spaces out the steps, and each step plays the
 * sound of the block under a spot BEHIND blocks back. A bout ends early if walking stops, severity
 * drops, clarity sets in, the game pauses, or the player looks back; all of this state is static
 * and shared across ticks.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;

/**
 * Footsteps fall behind you while you walk: the ground's own step sound, a little quieter and lower.
 * Turn to look and they stop.
 */
public final class FollowingSteps {
    private static final float FROM = 0.5F;
    // Ticks between bouts, then a short burst of steps.
    private static final int MIN_GAP = 1200;
    private static final int MAX_GAP = 3600;
    private static final int MAX_STEPS = 10;
    private static final double BEHIND = 4;
    private static final double LOOK_BACK_DOT = 0.2;
    private static final double MOVING_SQ = 0.002;

    private static final int DEBUG_SPEED = DebugHud.SPEED;

    /**
     * The first bout cannot start until this many walking ticks have passed.
     */
    private static int cooldown = MIN_GAP / DEBUG_SPEED;
    private static int stepsLeft;
    private static int stepWait;
    /**
     * A horizontal unit vector, frozen for the whole bout, so the steps stay put in the world if
     * the player turns.
     */
    private static Vec3 behind = Vec3.ZERO;

    private FollowingSteps() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(FollowingSteps::tick);
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        // Clearing stepsLeft here means a pause or a missing player ends any bout in progress.
        if (player == null || client.isPaused()) {
            stepsLeft = 0;
            return;
        }
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        boolean walking = player.onGround() && player.getDeltaMovement().horizontalDistanceSqr() > MOVING_SQ;
        if (stepsLeft > 0) {
            if (!walking || severity < FROM || Clarity.isClear()) {
                stepsLeft = 0;
                return;
            }
            if (--stepWait <= 0) {
                step(client, player);
                stepsLeft--;
                // Sprinting packs the steps closer, 6 ticks apart instead of 9.
                stepWait = player.isSprinting() ? 6 : 9;
            }
            return;
        }
        if (severity < FROM || !walking) {
            return;
        }
        // The countdown only advances on walking ticks at or above FROM, so standing still delays
        // the next bout.
        if (--cooldown > 0) {
            return;
        }
        RandomSource random = player.getRandom();
        cooldown = (MIN_GAP + random.nextInt(MAX_GAP - MIN_GAP)) / DEBUG_SPEED;
        // nextInt(7) gives 0 to 6, so a bout has 4 to 10 steps.
        stepsLeft = 4 + random.nextInt(MAX_STEPS - 3);
        behind = player.getViewVector(1).multiply(-1, 0, -1).normalize();
        stepWait = 5;
        DebugHud.event("footsteps behind you");
    }

    private static void step(Minecraft client, LocalPlayer player) {
        Vec3 look = player.getViewVector(1).multiply(1, 0, 1).normalize();
        // A dot product above 0.2 means the player faces within about 78 degrees of the stored
        // behind direction.
        if (look.dot(behind) > LOOK_BACK_DOT) {
            stepsLeft = 0;   // looking back ends the bout
            return;
        }
        Vec3 at = player.position().add(behind.scale(BEHIND));
        // Sampling 0.2 below the feet picks the block the phantom walker would be standing on.
        BlockPos ground = BlockPos.containing(at.x, player.getY() - 0.2, at.z);
        SoundType group = client.level.getBlockState(ground).getSoundType();
        client.level.playLocalSound(at.x, player.getY(), at.z,
                group.getStepSound(), SoundSource.PLAYERS,
                group.getVolume() * 0.3F, group.getPitch() * 0.95F, false);
    }
}
