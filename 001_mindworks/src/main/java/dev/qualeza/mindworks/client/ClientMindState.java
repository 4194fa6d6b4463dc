package dev.qualeza.mindworks.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Client mirror of the state sent by the server, and the rendering-side queries.
 *
 * <p>Illnesses report severity through {@link #set}; other code may add borrowed
 * severity and boosts per illness.
 */
public final class ClientMindState {
    /** Severity at which the mind cannot compose itself anymore (critical illness). */
    public static final float CRITICAL = 0.85f;

    private static final float CALM_BREATH_STEP = 0.08f;

    private static final Map<ResourceLocation, Float> SEVERITY = new HashMap<>();
    /** Extra severity per illness, computed from its base severity, see {@link #severity}. */
    private static final Map<ResourceLocation, List<DoubleUnaryOperator>> BOOSTS = new HashMap<>();
    private static final Map<ResourceLocation, DoubleSupplier> BORROWED = new HashMap<>();
    private static float distress;
    private static float calm;

    private ClientMindState() {}

    /** Current severity: the higher of own and borrowed, plus boosts, capped at 1; zero while paused. */
    public static float severity(ResourceLocation illness) {
        DoubleSupplier borrowed = BORROWED.get(illness);
        float base = Math.max(SEVERITY.getOrDefault(illness, 0f),
                borrowed == null ? 0f : (float) borrowed.getAsDouble());
        // Paused or zero base short-circuits to zero, so boosts alone never make an illness
        // active.
        if (isPaused() || base <= 0f) return 0f;

        // Every boost is computed from the base, not from the already boosted value.
        float boosted = base;
        // Example: base 0.5 with two boosts of x -> 0.2x gives 0.5 + 0.1 + 0.1 = 0.7, not
        // compounded.
        for (var boost : BOOSTS.getOrDefault(illness, List.of())) boosted += (float) boost.applyAsDouble(base);
        return Math.min(boosted, 1f);
    }

    /** Sets the source of severity an illness borrows from elsewhere, replacing an earlier one. */
    public static void registerBorrowed(ResourceLocation illness, DoubleSupplier borrowed) {
        BORROWED.put(illness, borrowed);
    }

    /**
     * Boosts accumulate; registering the same one twice adds its amount twice.
     */
    public static void registerBoost(ResourceLocation illness, DoubleUnaryOperator boost) {
        BOOSTS.computeIfAbsent(illness, k -> new ArrayList<>()).add(boost);
    }

    public static float distress() {
        return isPaused() ? 0f : distress;
    }

    public static float calm() {
        return isPaused() ? 0f : calm;
    }

    /** Effects pause until the disclaimer is accepted, and in creative and spectator mode. */
    public static boolean isPaused() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, effects count as unpaused once the disclaimer is accepted.
        return !Disclaimer.isAccepted() || player != null && (player.isCreative() || player.isSpectator());
    }

    public static float maxSeverity() {
        float max = 0f;
        // Borrowed-only illnesses are included, so one without own severity can still set the
        // maximum.
        Set<ResourceLocation> illnesses = new HashSet<>(SEVERITY.keySet());
        illnesses.addAll(BORROWED.keySet());
        for (ResourceLocation illness : illnesses) {
            max = Math.max(max, severity(illness));
        }
        return max;
    }

    /** True once the highest severity is at or above {@link #CRITICAL}. */
    public static boolean isCritical() {
        return maxSeverity() >= CRITICAL;
    }

    static void set(ResourceLocation illness, float severity) {
        SEVERITY.put(illness, severity);
    }

    static void setMood(float newDistress, float newCalm) {
        // A sudden jump in calm starts a single breath.
        if (newCalm - calm >= CALM_BREATH_STEP && !isPaused()) Breath.start();
        distress = newDistress;
        calm = newCalm;
    }

    /**
     * Boosts and borrowed sources are registrations and survive; only server-sent values reset.
     */
    static void clear() {
        SEVERITY.clear();
        distress = 0f;
        calm = 0f;
    }
}
