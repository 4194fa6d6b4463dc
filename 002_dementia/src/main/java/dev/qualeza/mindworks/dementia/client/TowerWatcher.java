package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.entity.ShadowEntity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rooftop tells. Standing on top of a tall tower (a clear 12-block drop on every side) and starting to
 * look up may make a figure appear above you on a floating block — only sometimes, and never below a
 * minimum illness severity. Watch it long enough and at higher severities it pulls you up to it.
 */
public final class TowerWatcher {

    private TowerWatcher() {}

    // Tower and look-up gates.
    private static final int MIN_HEIGHT = 12;
    /**
     * Negative pitch looks up, so this means more than 45 degrees above the horizon.
     */
    private static final float LOOK_UP = -45.0F;

    private static final float FROM = 0.3F;                  // illness level at which it can appear at all
    private static final int COOLDOWN = 6000;                // 5 minutes between appearances
    private static final int LIFETIME = 1200;                // a minute then it's gone
    private static final double CLIMB_ON = 2.0;              // gaining this much height makes it leave
    /**
     * Counts as seen when its head lies within 14 degrees of your view direction.
     */
    private static final double SEEN_COS = Math.cos(Math.toRadians(14.0));

    private static int cooldown = 600;
    private static boolean lookingUp;

    @Nullable private static ShadowEntity figure;
    @Nullable private static BlockPos ghost;
    @Nullable private static BlockState ghostState;
    private static double seenAtY;
    private static int age;
    private static int watched;
    /**
     * -1 means no pull is armed.
     */
    private static int pullAfter = -1;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(TowerWatcher::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(TowerWatcher::drawGhost);
        // Test triggers skip every gate and the cooldown; appear still refuses while a figure is
        // out.
        TestTriggers.register("tower_watcher", client -> appear(client.player, false));
        TestTriggers.register("tower_pull", client -> appear(client.player, true));
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null || client.level == null) {
            // No world or player: drop any figure with the shortest fade and clear the ghost
            // block.
            gone(0);
            return;
        }
        if (client.isPaused()) return; // freeze spawn and chase timers while the game is paused
        if (figure != null) {
            watch(client, player);
            return;
        }
        // Look-up edge by player rotation.
        boolean up = player.getXRot() < LOOK_UP;
        boolean began = up && !lookingUp;
        // The edge is tracked even while the cooldown or another gate fails, so only a fresh
        // upward turn made after they all pass can trigger.
        lookingUp = up;
        if (cooldown > 0) {
            // Counts down by DebugHud.SPEED per tick rather than by one.
            cooldown -= dev.qualeza.mindworks.client.DebugHud.SPEED;
            return;
        }
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        if (!began || severity < FROM || Clarity.isClear() || !player.onGround()
                || player.getAbilities().flying || client.screen != null
                || !onTower(player)) {
            return;
        }
        // A tell, not a trigger: most turns skyward stay empty. They pull you only if you keep looking.
        if (player.getRandom().nextFloat() < 0.25F * severity) {
            float pull = Mth.clamp((severity - 0.6F) / 0.4F, 0.0F, 1.0F) * 0.12F;
            appear(player, player.getRandom().nextFloat() < pull);
        }
    }

    /** A clear drop of at least {@link #MIN_HEIGHT} blocks beside you on all four sides. */
    private static boolean onTower(LocalPlayer player) {
        BlockPos feet = player.blockPosition();
        // Only the four straight neighbours are checked, not the diagonals. down 0 is the side
        // block level with your feet, so each column spans feet level to 11 below.
        for (BlockPos side : new BlockPos[] {feet.north(), feet.south(), feet.east(), feet.west()}) {
            for (int down = 0; down < MIN_HEIGHT; down++) {
                BlockPos p = side.below(down);
                // Anything with a collision shape, even a slab or a fence, counts as ground;
                // blocks without one, such as tall grass or water, count as drop.
                if (!player.clientLevel.getBlockState(p).getCollisionShape(player.clientLevel, p).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A figure on a floating block above you, facing you. {@code pulls} arms the climb-and-fall. */
    private static void appear(@Nullable LocalPlayer player, boolean pulls) {
        if (player == null || figure != null) return;
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
        double out = 1.5 + player.getRandom().nextDouble() * 2.0;
        // The ghost block sits one below the rise, so the figure standing on it has its feet about
        // 7 to 11 blocks above yours.
        int rise = 7 + player.getRandom().nextInt(5);
        ghost = BlockPos.containing(player.getX() + Math.cos(angle) * out,
                player.getY() + rise - 1.0, player.getZ() + Math.sin(angle) * out);
        BlockState under = player.clientLevel.getBlockState(player.blockPosition().below());
        // Copies the block under your feet so the floating block matches the tower; air there, as
        // when standing over an edge, falls back to dirt.
        ghostState = under.isAir() ? Blocks.DIRT.defaultBlockState() : under;

        Vec3 at = Vec3.atBottomCenterOf(ghost.above());
        // 1.15 is the head offset, also used in watch for the seen test; the two should stay
        // equal.
        Vec3 look = player.getEyePosition().subtract(at.add(0.0, 1.15, 0.0));
        // The atan2 angle minus 90 turns a world direction into Minecraft yaw, where 0 faces +Z;
        // pitch is negated because negative pitch looks up.
        float yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
        float pitch = (float) -(Mth.atan2(look.y, Math.hypot(look.x, look.z)) * Mth.RAD_TO_DEG);
        figure = ShadowDirector.spawnScripted(player.clientLevel, at, yaw, pitch, true, LIFETIME, false);
        seenAtY = player.getY();
        age = 0;
        watched = 0;
        // An armed pull fires after 40 to 79 consecutive ticks of looking at it.
        pullAfter = pulls ? 40 + player.getRandom().nextInt(40) : -1;
        DebugHud.event(pulls ? "tower watcher (pulls)" : "tower watcher");
    }

    /** Vanish when you strike or use at it, climb, wander off, clarity returns, or it lingers too long. */
    private static void watch(Minecraft client, LocalPlayer player) {
        // Climbing more than 2 blocks above where it appeared, or getting 48 blocks away, also
        // ends it.
        if (figure.isRemoved() || ++age > LIFETIME || player.getY() > seenAtY + CLIMB_ON
                || player.distanceToSqr(figure) > 48.0 * 48.0 || Clarity.isClear()) {
            gone(20);
            return;
        }
        Vec3 head = figure.position().add(0.0, 1.15, 0.0);
        Vec3 to = head.subtract(player.getEyePosition()).normalize();
        boolean seen = to.dot(player.getViewVector(1.0F)) > SEEN_COS;
        // Attacking or using while looking at it makes it wink out.
        if (seen && (client.options.keyAttack.isDown() || client.options.keyUse.isDown())) {
            gone(6);
            return;
        }
        // Looking away resets the count, so a pull needs an unbroken gaze.
        watched = seen ? watched + 1 : 0;
        if (pullAfter >= 0 && watched >= pullAfter && PhantomFall.pull(client, player)) {
            pullAfter = -1;
            // Leaves it 80 more ticks before the lifetime check sends it off.
            age = LIFETIME - 80; // it's been and gone
        }
    }

    private static void gone(int fade) {
        if (figure != null) {
            // A zero fade is raised to one tick. The cooldown restarts only when a figure was
            // actually out, but the ghost block is cleared either way.
            ShadowDirector.fade(figure, Math.max(1, fade));
            figure = null;
            cooldown = COOLDOWN;
        }
        ghost = null;
    }

    private static void drawGhost(WorldRenderContext context) {
        if (ghost == null || ghostState == null || context.matrixStack() == null) return;
        PoseStack matrices = context.matrixStack();
        Vec3 camera = context.camera().getPosition();
        matrices.pushPose();
        // The pose stack here is camera-relative, so the block is placed by its offset from the
        // camera.
        matrices.translate(ghost.getX() - camera.x, ghost.getY() - camera.y, ghost.getZ() - camera.z);
        // Lit like the world around it, not fullbright.
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(ghostState, matrices, context.consumers(),
                LevelRenderer.getLightColor(context.world(), ghost.above()), OverlayTexture.NO_OVERLAY);
        matrices.popPose();
    }
}
