package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.TangleShadows;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/**
 * Orchestrates the tangle-of-thoughts post chain: owns the intensity model
 * (illness severity plus time spent inside, scaled by the test-rig speed) and the
 * frame lifecycle hooks.
 */
public final class TangleVisuals {

    /** Minutes inside (at 20 ticks a second) until the time term of the intensity is full. */
    private static final float FULL_MINUTES = 15.0F;
    /** Every sub-shader fades in across this slice of the intensity range. */
    private static final float RAMP = 0.3F;

    private static float clock;
    private static int inside;
    /**
     * Used until onFov first reports a value.
     */
    private static double fov = 70.0;

    private TangleVisuals() {
    }

    public static void init() {
        // Jumps straight to the full time term: 15 × 60 × 20 = 18000 ticks.
        TestTriggers.register("tangle_worst", mc -> inside = (int) (FULL_MINUTES * 60 * 20));
        FleshSky.init();
        Neurons.init();
        SkullDome.init();
        BreathingFog.init();
        Plaques.init();
        Threads.init();
        Holes.init();
        FacelessPhotos.init();
        LaggingEdges.init();
        FrozenMoments.init();
        FlatWorld.init();
        WakingUp.init();
        OutlineFigures.init();
        CrowdThatLeaves.init();
        Unloaded.init();
        ClientTickEvents.END_CLIENT_TICK.register(TangleVisuals::tick);
    }

    // --- Shared state, read by the individual sub-shaders ---

    /** @return ticks spent in the tangle, at the rig's pace. */
    public static int ticksInside() {
        return inside;
    }

    /** @return true while the player is in a tangle. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && TangleShadows.inTangle(mc.level);
    }

    /** @return the current tangle intensity in 0...1. */
    public static float intensity() {
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        float timed = Math.min(1.0F, inside / (FULL_MINUTES * 60 * 20));
        // Never below 0.05. Example: severity 0.5 after 9000 ticks gives 0.05 + 0.075 + 0.5 × 0.65
        // = 0.45. Severity 1 with the full time term reaches 1.1 before clamping.
        return Math.min(1.0F, 0.05F + 0.15F * severity + timed * (0.4F + 0.5F * severity));
    }

    /** @return 0 below the ramp start, 1 at the end; each sub-shader fades in. */
    static float ramp(float start) {
        // Example: start 0.4 at intensity 0.55 gives 0.5.
        return Math.max(0.0F, Math.min(1.0F, (intensity() - start) / RAMP));
    }

    /** @return the rig's pace scaled to the current intensity, at least 1. */
    static int pace() {
        // Example: at SPEED 1, intensity 0 gives round(0.5) = 1 and intensity 1 gives 2.
        return Math.max(1, Math.round(DebugHud.SPEED * (0.5F + 1.5F * intensity())));
    }

    static float clock() {
        return clock;
    }

    static double fov() {
        return fov;
    }

    /** Records the current field of view for the post passes and passes it through. */
    public static double onFov(double value) {
        fov = value;
        return value;
    }

    private static void tick(Minecraft mc) {
        if (!active()) {
            // Leaving the tangle resets the time inside; pausing only freezes it.
            inside = 0;
        } else if (!mc.isPaused()) {
            inside += DebugHud.SPEED;
        }
        tick(mc, 0.1F, Neurons::tick);
        tick(mc, 0.25F, Plaques::tick);
        tick(mc, 0.15F, Threads::tick);
        tick(mc, 0.4F, Holes::tick);
        tick(mc, 0.45F, Stretched::tick);
        tick(mc, 0.35F, Unloaded::tick);
        tick(mc, 0.5F, FacelessPhotos::tick);
        tick(mc, 0.65F, FrozenMoments::tick);
        // These three run every tick with no threshold and do their own gating.
        FlatWorld.tick(mc);
        WakingUp.tick(mc);
        CrowdThatLeaves.tick(mc);
        tick(mc, 0.2F, OutlineFigures::tick);
    }

    /** Runs a tick once intensity reaches its start, and always outside the tangle so it can clean up. */
    private static void tick(Minecraft mc, float start, Consumer<Minecraft> tick) {
        // Modules rely on this call while inactive to drop their state, as Threads and Stretched
        // do.
        if (!active() || intensity() >= start) {
            tick.accept(mc);
        }
    }

    /** Advances the clock, saves depth, then draws the passes that are due. */
    public static void render(DeltaTracker deltaTracker) {
        // Seconds of game time, advanced both inside and outside the tangle.
        clock += deltaTracker.getGameTimeDeltaTicks() / 20.0F;
        if (!active()) {
            // Outside the tangle these two may still be showing, and they keep drawing until they
            // finish.
            if (FlatWorld.showing() || WakingUp.showing()) {
                TanglePost.saveDepth();
                FlatWorld.render(deltaTracker);
                WakingUp.render(deltaTracker);
            }
            return;
        }
        // Depth is saved once before all passes, and each pass's draw restores it.
        TanglePost.saveDepth();
        // Passes draw in this order, each over the frame the previous one left.
        render(deltaTracker, 0.0F, FleshSky::render);
        ClarityWave.render(deltaTracker);
        render(deltaTracker, 0.1F, Neurons::render);
        render(deltaTracker, 0.55F, SkullDome::render);
        render(deltaTracker, 0.3F, FlatWorld::render);
        render(deltaTracker, 0.0F, BreathingFog::render);
        render(deltaTracker, 0.15F, Threads::render);
        render(deltaTracker, 0.7F, LaggingEdges::render);
        render(deltaTracker, 0.65F, FrozenMoments::render);
    }

    /** Each pass fades in across the ramp; passes starting at 0 never drop below 0.35. */
    private static void render(DeltaTracker deltaTracker, float start, Consumer<DeltaTracker> render) {
        float fade = ramp(start);
        // Example: at intensity 0.05, a start-0 pass gets a fade of 0.17, which is raised to 0.35.
        if (start > 0.0F && fade <= 0.0F) {
            return;
        }
        TanglePost.scale = start > 0.0F ? fade : Math.max(0.35F, fade);
        render.accept(deltaTracker);
        // Reset, so posts drawn outside this helper see a scale of 1.
        TanglePost.scale = 1.0F;
    }
}
