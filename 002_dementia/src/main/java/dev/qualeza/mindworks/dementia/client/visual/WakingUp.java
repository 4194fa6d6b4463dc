/*
 * Plays the wake-up effect after the player leaves the tangle. tick starts it on the tick when
 * TangleVisuals stops being active, then counts the shared age from 0 until it passes
 * COLOUR_TICKS. The light overlay and render both read age: one fades a pale overlay, the other
 * eases the post effect's Strength from 1 to 0. The home payload or the test trigger sets flags so
 * a title appears at TITLE_AT.
 */
package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.SongPlayer;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.dementia.net.TangleHomePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Waking up after leaving the tangle: a warm white flash fades out and the colour comes back, taking 200 ticks / ten
 * seconds / for the whole thing to be done. When arriving home a title is shown on the way.
 */
final class WakingUp {
    private WakingUp() {}

    /**
     * Ticks for each part.
     */
    private static final int LIGHT_TICKS = 60, COLOUR_TICKS = 200, TITLE_AT = 50;

    private static TanglePost post;

    /**
     * wasInside holds last tick's state so start fires only on the inside-to-outside change; home
     * and together wait here until the title uses them.
     */
    private static boolean wasInside, home, together;
    /**
     * -1 means idle; showing and both draw paths check this.
     */
    private static int age = -1;

    static void init ()
    {
        post = new TanglePost("tangle_flat");
        ClientPlayNetworking.registerGlobalReceiver(TangleHomePayload.ID, (payload, context) -> {
            home = true;
            together = payload.together();
        });
        HudRenderCallback.EVENT.register(WakingUp::light);
        TestTriggers.register("tangle_wake", client -> {
            home = true;
            start();
        });
    }

    static void tick (Minecraft client)
    {
        final boolean inside = TangleVisuals.active();
        // No start happens when the player is gone at that moment.
        if (wasInside && !inside && client.player != null)
            start();
        wasInside = inside;

        // Paused ticks do not advance age, so the fade holds still.
        if (age < 0 || client.player == null || client.isPaused())
            return;

        age++;
        // The title shows only if home was set by the time age reaches TITLE_AT; clearing home
        // makes it play once.
        if (age == TITLE_AT && home) {
            home = false;
            client.getSoundManager()
                   .play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.35f));
            client.gui.setTimes(30, 80, 50);
            client.gui.setSubtitle(Component.translatable(together ? "mindworks_dementia.tangle.home.together" : "mindworks_dementia.tangle.home.subtitle"));
            together = false;
            client.gui.setTitle(Component.translatable("mindworks_dementia.tangle.home"));
        }

        if (age > COLOUR_TICKS)
            age = -1;
    }

    private static void start ()
    {
        age = 0;
        SongPlayer.fadeAway();
    }

    static boolean showing ()
    {
        return age >= 0;
    }

    static void render (DeltaTracker counter)
    {
        if (age < 0 || !post.begin())
            return;

        final float t = Mth.clamp((age + counter.getGameTimeDeltaPartialTick(false)) / COLOUR_TICKS, 0.0f, 1.0f);
        // Smoothstep easing: at age 100, t is 0.5 and Strength is 1 - 0.25 * 2 = 0.5.
        post.set("Strength", 1.0f - t * t * (3.0f - 2.0f * t));
        post.draw(counter);
    }

    /** Pale gold-white overlay that fades out over the first LIGHT_TICKS */
    private static void light (GuiGraphics context, DeltaTracker counter)
    {
        if (age < 0 || age > LIGHT_TICKS)
            return;

        // The squared fade sets the alpha byte: at age 30, t is 0.5, so alpha is (int) (0.25 *
        // 235) = 58 over the colour 0xFFF2DC.
        final float t = (age + counter.getGameTimeDeltaPartialTick(false)) / LIGHT_TICKS, fade = Mth.clamp(1.0f - t, 0.0f, 1.0f);
        context.fill(0, 0, Minecraft.getInstance().getWindow().getGuiScaledWidth(), Minecraft.getInstance()
                                                                                                  .getWindow()
                                                                                                  .getGuiScaledHeight(), ((int) (fade * fade * 235.0f)) << 24 | 0xFFF2DC);
    }
}
