package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * The moment of waking up: getting out of bed in the morning at enough
 * severity adds a boost to the illness severity that fades back to zero over
 * {@link #TICKS}.
 *
 * <p>Client-side: it only watches the player's own sleeping state.
 */
public final class MorningConfusion {
    private MorningConfusion() {}

    /** Minimum severity to feel it at all. */
    private static final float FROM = 0.30F;
    /** Peak boost added at the moment of waking, fading to zero. */
    private static final float BOOST = 0.35F;
    /** How long the spike takes to settle: ~10 seconds. */
    private static final int TICKS = 20 * 10;

    /** Morning in Minecraft's day-time terms: the first 1000 ticks of the 24000-tick day cycle. */
    private static final long MORNING_TICKS = 1000;

    /**
     * Last tick's sleeping flag. The wake-up is the tick where it goes from true to false.
     */
    private static boolean wasSleeping;
    private static int left;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(MorningConfusion::tick);
        // The boost falls linearly with left. At left = 100 it adds 0.35 * 100 / 200 = 0.175. It
        // adds nothing once base severity drops below FROM.
        ClientMindState.registerBoost(MindworksDementia.ILLNESS_ID,
                base -> base >= FROM && left > 0 ? BOOST * left / (float) TICKS : 0F);
    }

    private static void tick(Minecraft client) {
        // With no player or level, clear state so a sleep from one world can't trigger a wake-up
        // in the next.
        if (client.player == null || client.level == null) {
            wasSleeping = false;
            left = 0;
            return;
        }

        // Day time keeps counting past 24000, so it is reduced modulo the day before comparing
        // with the morning window.
        boolean sleeping = client.player.isSleeping();
        // Just woke up in the morning: start the spike if severity is high enough.
        if (wasSleeping && !sleeping && client.level.getDayTime() % 24000 < MORNING_TICKS
                    && ClientMindState.severity(MindworksDementia.ILLNESS_ID) >= FROM) {
            left = TICKS;
            DebugHud.event("waking up confused");
        }
        wasSleeping = sleeping;

        // The fade stops while the game is paused, so the full spike plays out in play time.
        if (left > 0 && !client.isPaused()) left--;
    }
}
