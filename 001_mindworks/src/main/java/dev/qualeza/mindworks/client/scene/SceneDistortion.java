package dev.qualeza.mindworks.client.scene;

import net.minecraft.util.RandomSource;

/**
 * Alters a decoded scene through a {@link SceneEdit}.
 */
@FunctionalInterface
public interface SceneDistortion {
    /**
     * Random choices come from the source passed in with the edit.
     */
    void distort(SceneEdit edit, RandomSource rng);
}
