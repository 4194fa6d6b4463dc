/*
 * Plays positional Shadow sounds on the client from a per-tick call. Each unpaused tick first
 * checks for a close-up swell, then counts down to a sporadic ambient sound from a random visible
 * figure within a box extending HEAR blocks around the player. Mimic figures murmur and the others
 * breathe. Only non-mimic figures trigger the swell. Both paths share one random source and scale
 * their volume by ShadowSkins.loudness().
 */
package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.client.shadow.ShadowSkins;
import dev.qualeza.mindworks.entity.ShadowEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Disembodied presence of the Shadow - distant breath, the throaty mimic
 * murmur, and a swell when one closes in. The ambient sound comes from a
 * random visible figure within hearing range, on a sporadic timer.
 */
public final class FigureSounds {

    private static final SoundEvent BREATH =
            SoundEvent.createVariableRangeEvent(MindworksCore.id("figure.shadow_breath"));
    private static final SoundEvent MURMUR =
            SoundEvent.createVariableRangeEvent(MindworksCore.id("figure.mimic_murmur"));
    private static final SoundEvent CLOSE =
            SoundEvent.createVariableRangeEvent(MindworksCore.id("figure.shadow_near"));

    private static final double HEAR = 16.0;
    private static final double NEAR = 6.0;

    private static final int MIN_GAP = 60;
    private static final int MAX_GAP = 200;
    private static final int NEAR_GAP = 50;

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Ticks left until the next ambient attempt. Starting at MIN_GAP delays the first attempt by
     * 60 counted ticks.
     */
    private static int gap = MIN_GAP;
    /**
     * Starts at zero, so the first near check runs at once. It is reset only after a swell plays,
     * so while no figure is near it stays at or below zero and the search repeats every tick.
     */
    private static int nearGap;

    private FigureSounds() {
    }

    public static void tick(Minecraft client) {
        if (client.player == null || client.level == null || client.isPaused()) {
            return;
        }

        // Runs before the ambient countdown, so the swell keeps its own cadence whatever the
        // ambient timer says.
        near(client);

        if (--gap > 0) {
            return;
        }
        // nextInt excludes its bound, so the gap is 60 to 199 ticks. It is reset before the
        // search, so an attempt that finds no figure still waits a full gap.
        gap = MIN_GAP + RANDOM.nextInt(MAX_GAP - MIN_GAP);

        List<ShadowEntity> figures = client.level.getEntitiesOfClass(
                ShadowEntity.class,
                client.player.getBoundingBox().inflate(HEAR),
                e -> !e.isInvisible());
        if (figures.isEmpty()) {
            return;
        }

        ShadowEntity figure = figures.get(RANDOM.nextInt(figures.size()));
        boolean mimic = FriendMimics.isMimic(figure);

        client.getSoundManager().play(new SimpleSoundInstance(
                mimic ? MURMUR : BREATH,
                SoundSource.HOSTILE,
                (mimic ? 0.5f : 0.6f) * ShadowSkins.loudness(),
                0.9f + 0.2f * RANDOM.nextFloat(),
                SoundInstance.createUnseededRandom(),
                figure.getX(), figure.getEyeY(), figure.getZ()));
    }

    /** A swell from the closest non-mimic figure nearby, louder the closer it stands. */
    private static void near(Minecraft client) {
        if (--nearGap > 0) {
            return;
        }

        ShadowEntity closest = client.level.getEntitiesOfClass(
                        ShadowEntity.class,
                        client.player.getBoundingBox().inflate(NEAR),
                        e -> !e.isInvisible() && !FriendMimics.isMimic(e))
                .stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(client.player)))
                .orElse(null);
        if (closest == null) {
            return;
        }

        // The 50-tick cooldown starts only once a figure has actually been found.
        nearGap = NEAR_GAP;

        // Distance maps to loudness: a figure 3 blocks away gives close = 1 - 3/6 = 0.5 and base
        // volume 0.3 + 0.6 * 0.5 = 0.6.
        float close = 1.0f - (float) (closest.distanceTo(client.player) / NEAR);
        client.getSoundManager().play(new SimpleSoundInstance(
                CLOSE,
                SoundSource.HOSTILE,
                (0.3f + 0.6f * close) * ShadowSkins.loudness(),
                0.85f + 0.2f * RANDOM.nextFloat(),
                SoundInstance.createUnseededRandom(),
                closest.getX(), closest.getEyeY(), closest.getZ()));
    }
}
