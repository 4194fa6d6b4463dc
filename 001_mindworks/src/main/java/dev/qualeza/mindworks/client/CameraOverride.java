package dev.qualeza.mindworks.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Lets a provider take over the camera's pose. While a provider is set, attack and use clicks are
 * kept from the game and remembered, so they can be read with {@link #consumeClick}.
 */
public final class CameraOverride {

    private CameraOverride() {
    }

    /** Where the camera is and where it looks. */
    public record Pose(Vec3 pos, float yaw, float pitch) {
    }

    @FunctionalInterface
    public interface Provider {
        Pose pose(float tickDelta);
    }

    private static Provider active;

    /** A click that arrived while the provider was in charge, held until {@link #consumeClick}. */
    private static boolean clicked;

    /**
     * Any click remembered from an earlier provider is dropped.
     */
    public static void set(Provider provider) { active = provider; clicked = false; }
    public static void clear() { active = null; clicked = false; }

    /** Whether a click arrived while the provider was active; consuming it. */
    public static boolean consumeClick() {
        boolean result = clicked;
        clicked = false;
        return result;
    }

    /**
     * Takes attack and use clicks (and holds) away from the game while a provider is set, and
     * remembers that one happened.
     */
    static void swallowClicks(Minecraft client) {
        if (active == null) return;
        // The non-short-circuit | drains both keys on every tick, even when attack already
        // counted.
        clicked |= swallow(client.options.keyAttack) | swallow(client.options.keyUse);
    }

    private static boolean swallow(KeyMapping key) {
        // A button that is being held counts as well as a new press.
        boolean seen = key.isDown();
        while (key.consumeClick()) seen = true;
        key.setDown(false);
        return seen;
    }

    public static boolean isActive() {
        return active != null;
    }

    /** Null while no provider is set. */
    public static Pose pose(float tickDelta) {
        return active == null ? null : active.pose(tickDelta);
    }
}
