package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * The inventory figure stops behaving like the player.
 *
 * <p>Two separate rolls on independent odds: the gaze, where the figure's eyes wander on their own
 * instead of following the mouse, and the skin, where the figure wears a {@link WashedSkins washed}
 * version of the player's texture. Either, both or neither may happen.
 *
 * <p>Both rolls happen each time the inventory opens, with odds scaling with the illness, always
 * on inside the tangle, and never active under clarity. Only the local player is affected.
 */
public final class StrangerInTheMirror {

    private StrangerInTheMirror() {}

    private static final float GAZE_FROM = 0.30F;
    private static final float GAZE_ALWAYS = 0.90F;
    private static final float SKIN_FROM = 0.60F;
    private static final float SKIN_ALWAYS = 1.00F;
    private static final float RANGE_X = 160.0F;    //pixels of gaze travel either side of centre.
    private static final float RANGE_Y = 90.0F;

    private static final long HOLD_MIN_MS = 500L;
    private static final long HOLD_MAX_MS = 2500L;
    private static final float EASE_PER_MS = 0.006F;    //share of the remaining distance covered per millisecond.

    private static boolean gaze;
    private static boolean skin;
    private static boolean drawing;
    private static final RandomSource RANDOM = RandomSource.create();
    private static float targetX, targetY;        //where the gaze is headed this hold...
    private static float lookX, lookY;            // ...and where it is now.
    private static long nextMove;
    private static long lastTime;

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
                roll(client);
            }
        });
    }

    private static void roll(Minecraft client) {
        boolean tangle = TangleShadows.inTangle(client.level);
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        // A linear ramp from zero. At severity 0.6 the gaze chance is (0.6 - 0.3) / 0.6 = 0.5; at
        // 0.8 the skin chance is (0.8 - 0.6) / 0.4 = 0.5.
        gaze = tangle || RANDOM.nextFloat() < chance(severity, GAZE_FROM, GAZE_ALWAYS);
        skin = tangle || RANDOM.nextFloat() < chance(severity, SKIN_FROM, SKIN_ALWAYS);
        nextMove = 0L;    //a first target is picked on the next frame.
        // Without this, the first ease step would use the time since the last opening and snap the
        // gaze onto its target.
        lastTime = Util.getMillis();
    }

    private static float chance(float severity, float from, float always) {
        // always must be greater than from, or this divides by zero. Below from the result clamps
        // to zero, so the roll never succeeds.
        return Mth.clamp((severity - from) / (always - from), 0.0F, 1.0F);
    }

    private static boolean applies(Entity entity) {
        Minecraft client = Minecraft.getInstance();
        // Rolls still happen under clarity; this check is what keeps them from showing.
        return entity == client.player && !Clarity.isClear();
    }

    /**
     * Marks whether the player figure is being drawn; the skin swap only applies while it is.
     */
    public static void drawing(boolean value) {
        drawing = value;
    }

    public static float lookX(Entity entity, float centreX, float mouseX) {
        // Only lookX advances the walk, so it steps once per frame. lookY just reads the current
        // point.
        if (gaze && applies(entity)) {
            wander();
            // look values stay within [-1, 1], so the gaze moves at most 160 pixels either side.
            return centreX + lookX * RANGE_X;
        }
        return mouseX;
    }

    public static float lookY(Entity entity, float centreY, float mouseY) {
        return gaze && applies(entity) ? centreY + lookY * RANGE_Y : mouseY;
    }

    /**
     * Advances the gaze's listless walk: pick a point, hold it for a while and ease toward it.
     *
     * <p>Now and then the gaze jumps straight to the new point instead of easing.
     */
    private static void wander() {
        long now = Util.getMillis();
        if (now >= nextMove) {
            // Each point is held for between 500 and 2500 milliseconds.
            nextMove = now + HOLD_MIN_MS + (long) (RANDOM.nextFloat() * (HOLD_MAX_MS - HOLD_MIN_MS));
            targetX = RANDOM.nextFloat() * 2.0F - 1.0F;
            targetY = RANDOM.nextFloat() * 2.0F - 1.0F;
            // One time in four, the gaze jumps straight to the new point.
            if (RANDOM.nextInt(4) == 0) {
                lookX = targetX;
                lookY = targetY;
            }
        }
        // A 16 ms frame covers 0.096 of the remaining distance. The cap at 1, reached after about
        // 167 ms, lands a long gap exactly on the target instead of overshooting it.
        float ease = Math.min(1.0F, (now - lastTime) * EASE_PER_MS);
        lastTime = now;
        lookX += (targetX - lookX) * ease;
        lookY += (targetY - lookY) * ease;
    }

    public static ResourceLocation texture(Entity entity, ResourceLocation texture) {
        return drawing && skin && applies(entity) ? WashedSkins.of(texture) : texture;
    }
}
