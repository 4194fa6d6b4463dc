/*
 * Replays the sun's last moments as a second sunset or sunrise. Once severity is at least 0.30,
 * tick counts ticks the player spends facing the low sun at dusk or dawn; after more than 60 in a
 * row it records the current sky angle and starts a 140-tick playback. During playback angle
 * returns a mix of that recorded angle and the real one passed in, and staring is not counted.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

public final class DoubleSunset {

    private static final float FROM = 0.30F;

    // Minecraft sky time: noon 6000, sunset 12000, midnight 18000, sunrise 0 / 24000.
    private static final long DUSK_FROM = 11500L;
    private static final long DUSK_TO = 13000L;
    private static final long DAWN_FROM = 23000L;
    /**
     * The dawn window spans midnight, 23000..24000 and 0..1000, so it is tested with "or".
     */
    private static final long DAWN_TO = 1000L;

    // Yaw ~90 faces west (sunset), -90 faces east (sunrise).
    private static final float DUSK_YAW = 90.0F;
    private static final float DAWN_YAW = -90.0F;
    private static final float YAW_TOLERANCE = 35.0F;
    /**
     * Pitch bounds keep the view near the horizon.
     */
    private static final float PITCH_MIN = -10.0F;
    private static final float PITCH_MAX = 20.0F;

    private static final int STARE_TICKS = 60;
    private static final int PLAY_TICKS = 140;
    private static final int OSCILLATIONS = 2;
    private static final float AMPLITUDE = 0.015F; // fraction of the sky-angle range

    private static int stareTicks;
    private static float startAngle;
    /**
     * -1 means not playing.
     */
    private static int playTicks = -1;

    private DoubleSunset() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(DoubleSunset::tick);
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null || client.level == null) return;
        if (client.isPaused()) return;

        if (playTicks >= 0) {
            playTicks++;
            // After 140 ticks playback ends and staring must build up again from zero.
            if (playTicks > PLAY_TICKS) playTicks = -1;
            return;
        }

        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);

        if (severity >= FROM && watchingHorizonSun(client, player)) {
            // Needs 61 qualifying ticks in a row; any miss resets the count.
            if (++stareTicks > STARE_TICKS) {
                stareTicks = 0;
                playTicks = 0;
                startAngle = client.level.getTimeOfDay(1.0F);
            }
        } else {
            stareTicks = 0;
        }
    }

    private static boolean watchingHorizonSun(Minecraft client, LocalPlayer player) {
        if (!client.level.dimensionType().hasSkyLight()) return false;
        if (client.level.dimensionType().hasCeiling()) return false; // not the Nether top

        // Day time keeps growing across days, so the modulo gives time within the current day.
        long time = client.level.getDayTime() % 24000L;
        boolean dusk = time >= DUSK_FROM && time <= DUSK_TO;
        boolean dawn = time >= DAWN_FROM || time <= DAWN_TO;
        if (!dusk && !dawn) return false;

        float sunYaw = dusk ? DUSK_YAW : DAWN_YAW;
        // wrapDegrees copes with yaw beyond ±180, e.g. yaw 450 gives 450 - 90 = 360, wrapped to 0.
        float yawOff = Math.abs(Mth.wrapDegrees(player.getYRot() - sunYaw));
        return yawOff <= YAW_TOLERANCE
                && player.getXRot() >= PITCH_MIN
                && player.getXRot() <= PITCH_MAX;
    }

    /**
     * Sky angle to render. While playing, it eases from the angle captured at the start
     * to the real one, with a decaying oscillation on top; otherwise the real angle.
     */
    public static float angle(float real) {
        if (playTicks < 0) return real;
        // At t = 0.125 the result is start + 0.016 × (real - start) + 0.015 × 0.875; at t = 0.5
        // the sine term is zero and a quarter of the gap is closed.
        float t = playTicks / (float) PLAY_TICKS;
        float decay = 1.0F - t;
        return startAngle + (real - startAngle) * t * t
                + AMPLITUDE * decay * Mth.sin((float) (2.0D * Math.PI * OSCILLATIONS * t));
    }
}
