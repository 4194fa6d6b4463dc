package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Awareness;
import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The hunger bar forgets meals. After eating, the bar may keep showing the level from before the meal
 * for a while, longer the higher the severity.
 */
public final class ForgottenMeals {
    private static final float FROM = 0.4F;

    /**
     * Kept only to notice when client.player changes.
     */
    private static LocalPlayer player;
    private static int lastFood = -1;
    private static int shown;     // the reading we are pretending still holds
    private static int holdLeft;

    private ForgottenMeals() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ForgottenMeals::tick);
    }

    private static float severity() {
        return ClientMindState.severity(MindworksDementia.ILLNESS_ID);
    }

    private static void tick(Minecraft client) {
        if (client.player != player) {     // new world or respawn: nothing to remember, nothing to forget
            player = client.player;
            lastFood = -1;
            holdLeft = 0;
        }
        if (player == null || client.isPaused()) {
            return;
        }
        int real = player.getFoodData().getFoodLevel();
        float severity = severity();
        // lastFood is -1 until one reading exists, so the first tick after a reset never counts as
        // a meal.
        if (lastFood >= 0 && real > lastFood) {
            // You ate. You really did.
            if (holdLeft <= 0 && severity >= FROM && player.getRandom().nextFloat() < severity) {
                shown = lastFood;
                // Ticks: at severity 0.4, (20 + 24) * 20 = 880 (44 s); at 1.0, 1600 (80 s).
                holdLeft = (int) ((20 + 60 * severity) * 20);
                DebugHud.event("forgot eating (bar stays at " + shown + " for " + holdLeft / 20 + " s)");
                Awareness.notice();
            }
        }
        lastFood = real;
        // Counts down only on unpaused ticks with a player.
        if (holdLeft > 0) {
            holdLeft--;
        }
    }

    /**
     * @return the food level to show in place of the truth.
     */
    public static int apply(int real) {
        // Clarity or lower severity shows the truth at once, but the hold keeps counting down.
        if (holdLeft <= 0 || severity() < FROM || Clarity.isClear()) {
            return real;
        }
        return Math.min(real, shown);   // never shows more than the real level
    }
}
