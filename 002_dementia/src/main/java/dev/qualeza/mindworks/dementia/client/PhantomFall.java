package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.CameraOverride;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.net.TangleHoldPayload;
import dev.qualeza.mindworks.entity.ShadowEntity;
import dev.qualeza.mindworks.net.StressPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phantom Fall: sneaking at a ledge while looking down can throw the camera
 * off the edge for a fall that never happens to the body. The camera drops to
 * the floor below, lands, and then returns to the player.
 *
 * <p>{@link #pull} starts the same fall off whichever side of the player has
 * an open drop. A click early in the fall summons a shadow watcher that the
 * camera turns to face until the landing ends.
 *
 * <p>The fall is client-side camera work; the server is only asked to hold the
 * player for its duration and told about the stress.
 */
public final class PhantomFall {
    private PhantomFall() {}

    private static final Logger LOG = LoggerFactory.getLogger("mindworks/phantom_fall");

    /** Only ever falls from a drop at least this many blocks deep - 2-3 blocks is just a normal step-down. */
    private static final int MIN_DROP = 5;
    /** Won't look any deeper than this for a floor; deeper drops don't trigger. */
    private static final int MAX_SCAN = 48;
    /** Pitch must be at least this far downward before the sneak-edge trigger fires. */
    private static final float MIN_PITCH = 35F;

    /** Ticks to ease over to the edge (~0.25s). */
    private static final int STEP_OFF_TICKS = 5;
    /** Length of the landing without a watcher. */
    private static final int LANDED_TICKS = 30;
    /** Longer landing when there is a watcher to look at. */
    private static final int WATCHED_LANDED_TICKS = 45;
    /** Ticks the watcher takes to fade at the end of the landing. */
    private static final int WATCHER_FADE_TICKS = 20;
    /** Ticks into the fall in which a click summons the watcher. */
    private static final int CATCH_WINDOW = 20;
    /** How briskly the camera turns to face the watcher (0-1 per tick): fast, not an instant snap. */
    private static final float TURN_RATE = 0.25F;

    /** Rest between falls. */
    private static final int COOLDOWN = 20 * 60;

    /**
     * Cycle: IDLE -> FALLING -> LANDED, then reset() back to IDLE.
     */
    private enum Phase { IDLE, FALLING, LANDED }

    private static Phase phase = Phase.IDLE;
    /** Short opening grace, not the full between-falls {@link #COOLDOWN}. */
    private static int cooldown = 20 * 10;

    /** Fall animation state. */
    private static int ticks;
    private static Vec3 start;
    private static Vec3 edgeCenter;
    /** Planned drop ({@link #dy} cap) and progress into it. */
    private static double drop;
    /**
     * dy is how far the camera has dropped so far, never past drop; vy is its speed per tick.
     */
    private static double dy;
    private static double vy;
    private static float startPitch;
    /** Previous-tick + current camera state, interpolated by the camera hook. */
    private static Vec3 prevPos;
    private static Vec3 pos;
    private static float prevYaw;
    private static float yaw;
    private static float prevPitch;
    private static float pitch;

    /** The shadow-person, null when this fall has none. */
    private static ShadowEntity watcher;
    /** Where the camera turns once it exists - eye-adjacent, not the feet ({@link #turnToward}). */
    private static Vec3 watcherEye;

    public static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        ClientLevel level = client.level;
        // Leaving the world mid-fall clears the camera and asks the server to stop holding the
        // player.
        if (player == null || level == null) { reset(); return; }
        // While paused, every phase freezes where it is.
        if (client.isPaused()) return;

        switch (phase) {
            case IDLE -> idle(client, player, level);
            case FALLING -> fall(client, player);
            case LANDED -> landed();
        }
    }

    private static void idle(Minecraft client, LocalPlayer player, ClientLevel level) {
        if (cooldown > 0) { cooldown--; return; }
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        if (severity <= 0F || client.screen != null
                || !player.isShiftKeyDown() || !player.onGround()
                || player.getXRot() < MIN_PITCH
                || player.getAbilities().flying) return;
        RandomSource rng = player.getRandom();
        // At severity 1 the chance is 0.4% per tick, about one fall per 250 ticks spent crouched
        // at an edge.
        if (rng.nextFloat() >= severity * 0.004F) return; // rolled every tick, so the chance per tick stays small

        Vec3 look = Vec3.directionFromRotation(0F, player.getYRot());
        // The block just ahead of the player's feet.
        BlockPos probe = BlockPos.containing(player.getX() + look.x * 0.9, player.getY(), player.getZ() + look.z * 0.9);
        start(client, player, level, probe);
    }

    /**
     * Ledge forgiveness: tries to start a fall off the edge behind the player,
     * then off each further quarter turn around, using the same probe shape as
     * {@link #idle}. Returns whether a fall started.
     */
    public static boolean pull(Minecraft client, LocalPlayer player) {
        if (phase != Phase.IDLE || player.getAbilities().flying) return false;
        Vec3 back = Vec3.directionFromRotation(0F, player.getYRot() + 180F);
        for (int i = 0; i < 4; i++) {
            // back first, then each quarter turn around from there
            Vec3 dir = back.yRot(i * (Mth.PI / 2F));
            BlockPos probe = BlockPos.containing(player.getX() + dir.x * 0.9, player.getY(), player.getZ() + dir.z * 0.9);
            if (start(client, player, player.clientLevel, probe)) return true;
        }
        return false;
    }

    private static boolean start(Minecraft client, LocalPlayer player, ClientLevel level, BlockPos probe) {
        // The probe must be in a different block and open two blocks high.
        if (probe.equals(player.blockPosition()) || !isOpen(level, probe) || !isOpen(level, probe.above())) return false;
        int depth = 0;
        BlockPos landing = probe.below();
        // A column still open after MAX_SCAN steps reaches that depth and is rejected below.
        while (depth < MAX_SCAN && isOpen(level, landing)) { landing = landing.below(); depth++; }
        if (depth < MIN_DROP || depth >= MAX_SCAN) return false; // shallow drops are just a step, and too deep finds no floor

        start = player.getEyePosition(1F);
        edgeCenter = new Vec3(probe.getX() + 0.5, start.y, probe.getZ() + 0.5);
        // Example: feet at y = 64.0, probe at 64, open down to 59, solid at 58. That gives depth
        // 5, landing 58, and drop = 64 - 58 - 1 = 5.
        drop = player.getY() - landing.getY() - 1; // from the feet down to the top of the landing block
        dy = 0;
        vy = 0;
        ticks = 0;
        // prev and current values start equal so the first interpolated frame doesn't jump.
        yaw = prevYaw = player.getYRot();
        startPitch = player.getXRot(); // the camera starts from the player's own pitch
        pos = prevPos = start;
        pitch = prevPitch = startPitch;
        watcher = null;

        // The phase must leave IDLE before the hold is requested. reset() releases the hold only
        // when the phase isn't IDLE.
        phase = Phase.FALLING;
        CameraOverride.set(PhantomFall::pose);
        hold(true);
        push(client, player);
        LOG.debug("fall drop={} at {}", drop, probe);
        return true;
    }

    /** The shove over the edge: hurt animation and sounds, plus stress sent to the server. */
    private static void push(Minecraft client, LocalPlayer player) {
        player.hurtTime = 10; // plays the hurt animation
        player.hurtDuration = 10;
        client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9F));
        client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_HURT, 1F));
        if (ClientPlayNetworking.canSend(StressPayload.ID)) {
            // Sent only if the server accepts the payload; otherwise the fall runs purely on the
            // client.
            ClientPlayNetworking.send(new StressPayload(2));
        }
    }

    private static void fall(Minecraft client, LocalPlayer player) {
        // Keeps last tick's pose for pose() to interpolate between.
        prevPos = pos;
        prevYaw = yaw;
        prevPitch = pitch;
        ticks++;

        // A click in the first ticks of the drop summons a watcher.
        if (watcher == null && ticks <= CATCH_WINDOW && CameraOverride.consumeClick()) {
            summonWatcher(player);
        }

        float progress = Mth.clamp(ticks / (float) STEP_OFF_TICKS, 0F, 1F);
        // Smoothstep over STEP_OFF_TICKS. Progress reaches 1 on tick 5 and stays there.
        progress = progress * progress * (3F - 2F * progress);
        // Eased over to the edge center during the step-off; the drop starts after two ticks.
        if (ticks > 2) {
            // Gravity and drag, stepped each tick: 0.0784 on tick 3, about 0.155 on tick 4. The
            // min() stops the camera exactly at the floor.
            vy = (vy + 0.08) * 0.98;
            dy = Math.min(drop, dy + vy);
        }
        Vec3 horizontal = start.lerp(edgeCenter, progress);
        pos = new Vec3(horizontal.x, start.y - dy, horizontal.z);
        if (watcher != null) {
            // With a watcher, the camera turns toward it.
            turnToward(watcherEye);
        } else {
            pitch = Mth.lerp(progress, startPitch, 70F); // eased down to look at the drop
        }

        // dy is clamped to drop, so this is reached exactly.
        if (dy >= drop) land(client, player);
    }

    private static void summonWatcher(LocalPlayer player) {
        // A scripted shadow at the player's real position, where the fall began.
        watcher = ShadowDirector.spawnScripted(player.clientLevel, player.position(), player.getYRot(),
                55F, true, 20 * 30, true);
        // A fixed point 1.15 above where the fall began; it does not follow the watcher if it
        // moves.
        watcherEye = player.position().add(0, 1.15, 0);
        LOG.debug("watcher at {}", player.position());
    }

    /** Turn the camera toward a point, damped rather than snapped. */
    private static void turnToward(Vec3 target) {
        Vec3 delta = target.subtract(pos);
        // Minecraft yaw 0 faces +Z, and atan2(z, x) gives 90° for +Z, hence the -90.
        float wantYaw = (float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90F;
        // Negated because positive pitch looks down.
        float wantPitch = (float) -(Mth.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)) * Mth.RAD_TO_DEG);
        // wrapDegrees turns the short way round. Each tick covers a quarter of the remaining
        // angle, so about 6% is left after ten ticks.
        yaw += Mth.wrapDegrees(wantYaw - yaw) * TURN_RATE;
        pitch += (wantPitch - pitch) * TURN_RATE;
    }

    private static void land(Minecraft client, LocalPlayer player) {
        phase = Phase.LANDED;
        ticks = 0;
        player.hurtTime = 10;
        player.hurtDuration = 10;
        client.getSoundManager().play(SimpleSoundInstance.forUI(
                drop > 8 ? SoundEvents.PLAYER_BIG_FALL : SoundEvents.PLAYER_SMALL_FALL, 1F));
        client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_HURT, 1F));
    }

    private static void landed() {
        prevPos = pos;
        prevYaw = yaw;
        prevPitch = pitch;
        ticks++;
        int end = watcher != null ? WATCHED_LANDED_TICKS : LANDED_TICKS;
        if (watcher != null) {
            turnToward(watcherEye); // keep it in the frame
            // Fade starts 20 ticks before the end (tick 25 of 45), so it finishes as the landing
            // does.
            if (ticks == end - WATCHER_FADE_TICKS) {
                ShadowDirector.fade(watcher, WATCHER_FADE_TICKS); // lazy disappear, not a pop
            }
        } else {
            float progress = Mth.clamp(ticks / (float) LANDED_TICKS, 0F, 1F);
            progress = progress * progress * (3F - 2F * progress);
            // Without a watcher, the camera looks from 70 down to 55 up over the landing.
            pitch = Mth.lerp(progress, 70F, -55F);
        }
        if (ticks >= end) {
            LOG.debug("back to body");
            reset();
        }
    }

    private static CameraOverride.Pose pose(float tickDelta) {
        // rotLerp handles yaw wrapping past ±180; pitch never wraps, so a plain lerp is enough.
        return new CameraOverride.Pose(prevPos.lerp(pos, tickDelta), Mth.rotLerp(tickDelta, prevYaw, yaw),
                Mth.lerp(tickDelta, prevPitch, pitch));
    }

    /** Asks the server to start or stop holding the player. */
    private static void hold(boolean on) {
        if (ClientPlayNetworking.canSend(TangleHoldPayload.ID)) {
            ClientPlayNetworking.send(new TangleHoldPayload(on));
        }
    }

    private static boolean isOpen(ClientLevel level, BlockPos pos) {
        // Anything without a collision shape, such as air, counts as open.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static void reset() {
        // Only an interrupted or finished fall clears the camera, starts the full cooldown and
        // releases the hold. Idle resets leave the cooldown as it is.
        if (phase != Phase.IDLE) {
            CameraOverride.clear();
            cooldown = COOLDOWN;
            hold(false);
        }
        if (watcher != null) {
            ShadowDirector.fade(watcher, 1);
            watcher = null;
        }
        phase = Phase.IDLE;
    }
}
