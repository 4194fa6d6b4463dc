package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.dementia.net.TangleBlinkPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * A blink: the screen fades to black over {@code IN} ticks and back over {@code OUT} ticks, started
 * by a {@link TangleBlinkPayload} or {@link #start}. Pure tick timing, mouse untouched.
 */
public final class TangleBlink {

    private static final int IN = 6, OUT = 12;

    private static int length, left;

    private TangleBlink() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(TangleBlinkPayload.ID, (payload, context) -> start(payload.ticks()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Counts down only on unpaused client ticks, so a blink holds while paused.
            if (left > 0 && !client.isPaused()) left--;
        });
        HudRenderCallback.EVENT.register(TangleBlink::render);
    }

    /** Starts a blink lasting at least {@code IN + OUT} ticks */
    public static void start(int ticks) {
        // Shorter requests are stretched so both fades fit, e.g. start(5) lasts 18 ticks.
        length = Math.max(ticks, IN + OUT);
        left = length;
    }

    private static void render(GuiGraphics context, DeltaTracker tickCounter) {
        if (left <= 0) return;
        // Subtracting the partial tick makes the fade move every frame rather than every tick.
        float left = TangleBlink.left - tickCounter.getGameTimeDeltaPartialTick(false);
        float gone = length - left;
        // The smaller of the fade-in and fade-out ramps; with 18 ticks both reach 1 only at tick
        // 6, so the screen is fully black for an instant.
        float alpha = Mth.clamp(Math.min(gone / IN, left / OUT), 0, 1);
        Minecraft client = Minecraft.getInstance();
        // Black with the alpha in the top byte.
        context.fill(0, 0, client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), (int) (alpha * 255) << 24);
    }
}
