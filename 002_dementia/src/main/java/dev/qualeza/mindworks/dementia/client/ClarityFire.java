/*
 * Runs two client effects of tangle clarity fires. An ember payload, or the test trigger, calls
 * light to reset a countdown, and glow turns that countdown into a value the mind shader reads:
 * full after 10 ticks, fading over the last 80. Each unpaused tick also looks for the nearest
 * FIRE-kind tangle flame within 24 blocks and, when its gap counter runs out, plays a whisper near
 * it with loudness, pitch and the next gap set by closeness.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.MindShader;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.dementia.net.TangleEmberPayload;
import dev.qualeza.mindworks.dementia.tangle.TangleFlame;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Clarity fires as whispers. The nearest fire in hearing range whispers from its own
 * position, louder and more often the closer the player is, so it can be found by ear.
 *
 * <p>An ember payload also lights a clarity glow, fed to the mind shader through
 * {@link #glow()}.
 */
public final class ClarityFire {

    private static final SoundEvent WHISPER = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle.whisper"));

    /**
     * Search radius in blocks; only flames strictly closer than this are heard.
     */
    private static final double HEAR = 24.0;
    /**
     * Whisper gaps in ticks at closest and farthest range, before a random 0..7 is added.
     */
    private static final int FAST_GAP = 6;
    private static final int SLOW_GAP = 70;
    private static final int FADE_IN = 10;
    private static final int FADE_OUT = 80;

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Ticks of glow remaining; zero means no glow.
     */
    private static int left;
    private static int total = 1;
    /**
     * Ticks since the last light call, driving the fade-in.
     */
    private static int burning;
    /**
     * Ticks until the next whisper.
     */
    private static int gap;
    private static float peak = 1.0F;

    private ClarityFire() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(
                TangleEmberPayload.ID,
                (payload, context) -> light(payload.ticks(), payload.strength()));
        TestTriggers.register("tangle_ember", client -> light(400, 0.3F));
        MindShader.registerGlow(ClarityFire::glow);
        ClientTickEvents.END_CLIENT_TICK.register(ClarityFire::tick);
    }

    /** Lights clarity for {@code ticks} at {@code strength}. */
    private static void light(int ticks, float strength) {
        peak = strength;
        left = ticks;
        total = Math.max(1, ticks);
        burning = 0;
        // Integer seconds, so 400 ticks prints "20 s".
        DebugHud.event("ember: " + ticks / 20 + " s");
    }

    /** The clarity glow: quick rise, long fade. */
    private static float glow() {
        if (left <= 0) return 0.0F;
        // Five ticks after lighting with 400 left: in = 0.5, out = 1, glow = 0.5 × peak; with 40
        // left, out = 0.5.
        float in = Math.min(1.0F, burning / (float) FADE_IN);
        float out = Math.min(1.0F, left / (float) FADE_OUT);
        return in * out * peak;
    }

    private static void tick(Minecraft client) {
        if (client.player == null || client.level == null) {
            // Leaving the world ends any glow.
            left = 0;
            return;
        }
        // Pausing freezes both the countdown and the whispers.
        if (client.isPaused()) return;
        if (left > 0) {
            left--;
            burning++;
        }

        TangleFlame fire = null;
        double nearest = HEAR;
        for (TangleFlame flame : client.level.getEntitiesOfClass(TangleFlame.class,
                client.player.getBoundingBox().inflate(HEAR), f -> f.kind() == TangleFlame.FIRE)) {
            double d = flame.distanceTo(client.player);
            if (d < nearest) {
                nearest = d;
                fire = flame;
            }
        }
        if (fire == null) {
            // Resetting to zero makes the next flame found whisper on its first tick.
            gap = 0;
            return;
        }
        if (--gap > 0) return;

        float near = 1.0F - (float) (nearest / HEAR);
        // At 12 blocks near = 0.5 and near² = 0.25, so the gap is lerpInt(0.25, 70, 6) = 54 plus
        // 0..7 ticks, volume 0.15 + 0.85 × 0.25 = 0.3625, pitch about 0.925 plus up to 0.1.
        gap = Mth.lerpInt(near * near, SLOW_GAP, FAST_GAP) + RANDOM.nextInt(8);
        float volume = 0.15F + 0.85F * near * near;
        float pitch = 0.75F + 0.35F * near + 0.1F * RANDOM.nextFloat();
        // Each whisper comes from a random point within a 0.6-block square around the flame, 0.8
        // above its base.
        double spread = 0.6;
        client.getSoundManager().play(new SimpleSoundInstance(
                WHISPER, SoundSource.AMBIENT, volume, pitch, SoundInstance.createUnseededRandom(),
                fire.getX() + (RANDOM.nextDouble() - 0.5) * spread,
                fire.getY() + 0.8,
                fire.getZ() + (RANDOM.nextDouble() - 0.5) * spread));
    }
}
