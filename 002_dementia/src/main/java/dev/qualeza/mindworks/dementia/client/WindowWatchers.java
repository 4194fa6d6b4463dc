package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Awareness;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.entity.MindworksEntities;
import dev.qualeza.mindworks.entity.ShadowEntity;
import dev.qualeza.mindworks.net.StressPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Figures at windows. Far enough gone, in the evening, in a room not lit by block light, a figure may
 * appear outside a pane you are looking toward, standing still and facing you. Cover the window, light
 * the room, walk up to it or wait it out, and it leaves.
 */
public final class WindowWatchers {

    private WindowWatchers() {}

    // Severity at which windows can grow eyes.
    private static final float FROM = 0.5F;
    // Search radius for a nearby pane worth watching.
    private static final int RANGE = 12;
    private static final double VIEW_DOT = Math.cos(Math.toRadians(50.0));
    private static final double LEAVE_DISTANCE = 3.0;
    // Block light at or above this at your eyes counts as a lit room.
    private static final int SAFE_LIGHT = 12;
    private static final int HIDDEN_TICKS = 40;   // cover the window for two seconds: they leave
    private static final int LIFETIME = 1800;     // ninety seconds, then patience runs out
    private static final int MIN_ID = -1296498688; // Space negative entity IDs well away from real entities.

    private static final int DEBUG_SPEED = dev.qualeza.mindworks.client.DebugHud.SPEED;

    @Nullable private static ClientLevel world;
    @Nullable private static ShadowEntity watcher;
    private static BlockPos glass;
    private static int age, hidden;
    private static int nextId = MIN_ID;
    private static int cooldown = 900;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(WindowWatchers::tick);
    }

    /** Evening: from sunset until midnight, in dimensions with a sky. */
    private static boolean isDusk(ClientLevel w) {
        long time = w.getDayTime() % 24000L;
        return w.dimensionType().hasSkyLight() && time >= 12000L && time < 18000L;
    }

    /** Any block whose registry path contains "glass". */
    private static boolean isGlass(ClientLevel w, BlockPos pos) {
        // Matches any namespace, so stained glass, panes and tinted glass all count.
        return BuiltInRegistries.BLOCK.getKey(w.getBlockState(pos).getBlock()).getPath().contains("glass");
    }

    private static void tick(Minecraft client) {
        if (client.level != world) { // a new world forgets the old watcher
            watcher = null;
            world = client.level;
        }
        LocalPlayer player = client.player;
        if (player == null || world == null) return;
        if (client.isPaused()) return; // freeze spawn and chase timers while the game is paused

        if (watcher != null) {
            update(player);
            return;
        }
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        boolean lit = world.getBrightness(LightLayer.BLOCK, BlockPos.containing(player.getEyePosition())) >= SAFE_LIGHT;
        if (severity < FROM || !isDusk(world) || lit) return;
        // Counts down only on ticks where severity, evening and darkness all hold, so time in a
        // lit room doesn't bring the next one closer.
        if (--cooldown > 0) return;
        RandomSource random = world.getRandom();
        // Reset before spawning, so a failed search waits a full interval: 60 to 149 seconds at
        // DEBUG_SPEED 1, divided by that speed.
        cooldown = (60 + random.nextInt(90)) * 20 / DEBUG_SPEED; // short leash in debug mode
        spawn(player, random);
    }

    private static void spawn(LocalPlayer player, RandomSource random) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        // Up to 60 random cells within 12 blocks sideways and from 1 below to 3 above your feet;
        // if none fits, nothing appears this round.
        for (int attempt = 0; attempt < 60; attempt++) {
            BlockPos pos = player.blockPosition().offset(
                    random.nextInt(RANGE * 2 + 1) - RANGE,
                    random.nextInt(5) - 1,
                    random.nextInt(RANGE * 2 + 1) - RANGE);
            if (!isGlass(world, pos)) continue;
            // Only panes within 50 degrees of where you look.
            if (look.dot(Vec3.atCenterOf(pos).subtract(eye).normalize()) < VIEW_DOT) continue;
            BlockHitResult hit = world.clip(new ClipContext(eye, Vec3.atCenterOf(pos),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            // The first block the outline ray hits must be this exact pane.
            if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(pos)) continue; // a wall between, not a window
            // The figure stands outside the pane, on the far side from you.
            Direction away = Direction.getNearest(pos.getX() + 0.5 - eye.x, 0.0, pos.getZ() + 0.5 - eye.z);
            BlockPos outside = pos.relative(away);
            // Feet on actual ground: near the pane's height, or don't watch from there.
            int y = ShadowDirector.standingY(outside.getX(), outside.getZ(), pos.getY());
            // MIN_VALUE means no ground. Otherwise the feet must be from two blocks below the pane
            // up to level with its bottom.
            if (y == Integer.MIN_VALUE || y < pos.getY() - 2 || y > pos.getY()) continue;
            ShadowEntity e = MindworksEntities.SHADOW.create(world);
            if (e == null) return;
            // IDs count down from MIN_ID so each client-side watcher gets its own, and removal
            // later goes by this ID.
            e.setId(nextId--);
            e.moveTo(outside.getX() + 0.5, y, outside.getZ() + 0.5, 0.0F, 0.0F);
            world.addEntity(e);
            watcher = e;
            glass = pos.immutable();
            age = 0;
            hidden = 0;
            face(player);
            Awareness.notice();
            // canSend is false when the server doesn't accept this payload, and the send is then
            // skipped.
            if (ClientPlayNetworking.canSend(StressPayload.ID)) {
                ClientPlayNetworking.send(new StressPayload(0));
            }
            DebugHud.event("a figure at the window");
            return;
        }
    }

    private static void update(LocalPlayer player) {
        ShadowEntity e = watcher;
        age++;
        // Once the fade starts, the leave checks stop; the fade runs out and the entity is removed
        // by ID.
        if (!e.isFadingOut()) {
            face(player);
            // They leave when the pane is gone or they stay out of sight, the room is lit by block light,
            // you come close, the evening ends, or they run out of time.
            hidden = world.clip(new ClipContext(player.getEyePosition(), e.getEyePosition(),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS ? 0 : hidden + 1;
            boolean covered = !isGlass(world, glass) || hidden > HIDDEN_TICKS;
            boolean lit = world.getBrightness(LightLayer.BLOCK, BlockPos.containing(player.getEyePosition())) >= SAFE_LIGHT;
            boolean close = e.distanceToSqr(player) < LEAVE_DISTANCE * LEAVE_DISTANCE;
            if (covered || lit || close || !isDusk(world) || age > LIFETIME) {
                e.startFadeOut(covered || lit ? 30 : 15); // a slower fade when covered or lit, a quicker one otherwise
                // Only covering or lighting sends the payload of 5; closeness, time or the end of
                // the evening don't.
                if ((covered || lit) && ClientPlayNetworking.canSend(StressPayload.ID)) {
                    ClientPlayNetworking.send(new StressPayload(5));
                }
                // The end of the evening is reported as "time".
                DebugHud.event("the figure left ("
                        + (covered ? "window covered" : lit ? "room lit"
                            : close ? "came close" : "time") + ")");
            }
        }
        if (e.tickFade()) {
            world.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
            watcher = null;
        }
    }

    private static void face(LocalPlayer player) {
        ShadowEntity e = watcher;
        double dx = player.getX() - e.getX();
        double dz = player.getZ() - e.getZ();
        // Same yaw convention as the tower figure. Pitch uses both eye heights and is negative
        // when your eyes are above its eyes.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        double dy = player.getEyeY() - e.getEyeY();
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        e.setYRot(yaw); e.setYBodyRot(yaw); e.setYHeadRot(yaw); e.setXRot(pitch);
    }
}
