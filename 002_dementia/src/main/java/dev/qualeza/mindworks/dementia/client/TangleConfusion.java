package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.slf4j.LoggerFactory;

/**
 * Turning the camera inside the Tangle smears the world toward the direction of the turn.
 * Client-only: the camera's turn rate drives the {@code Blur} uniform, eased up quickly and down
 * slowly, and the smoothed turn direction is sent as the {@code DirX}/{@code DirY} uniforms.
 * Outside the Tangle the blur eases to zero and the chain is not run. If the chain fails to
 * load, the effect is disabled until the next resource reload.
 */
public final class TangleConfusion {

    private static final ResourceLocation CHAIN = ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "shaders/post/tangle_confusion.json");

    /** Turn rate that saturates the smear, in camera-degrees per second */
    private static final float SATURATE_DEG_PER_SEC = 320.0F;
    /** Exponential ease (per second) of the smear toward a rising target */
    private static final float RISE_EASE_PER_SEC = 6.0F;
    /** Exponential ease (per second) of the smear down once turning stops — the afterimage lingers */
    private static final float FALL_EASE_PER_SEC = 1.6F;
    /** Ease (per second) of the smear direction toward the current turn direction — damped, not snapped */
    private static final float DIR_EASE_PER_SEC = 12.0F;
    /** At or below this the effect is off — skip the chain entirely */
    private static final float OFF = 0.004F;

    private static float prevYaw;
    private static float prevPitch;
    private static boolean havePrev;
    private static float current;
    private static float dirX = 1.0F;
    private static float dirY;

    private static PostChain processor;
    private static boolean failed;
    private static int width;
    private static int height;

    private TangleConfusion() {}

    public static void init() {
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public ResourceLocation getFabricId() {
                return ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_confusion");
            }

            @Override
            public void onResourceManagerReload(ResourceManager manager) {
                // Drops the chain so it is rebuilt from the reloaded resources.
                close();
                // Retry the chain after a reload rather than staying disabled forever
                failed = false;
            }
        });
    }

    /**
     * Updates the turn score every frame and renders the smear while it is above {@code OFF}.
     * Outside the Tangle or while paused the target is zero and the prior turn is forgotten.
     */
    public static void render(DeltaTracker counter) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // Frame time in seconds at 20 ticks per second; the eases and turn speed below are all per
        // second.
        float frame = counter.getGameTimeDeltaTicks() / 20.0F;
        boolean active = player != null && TangleShadows.inTangle(client.level) && !client.isPaused();

        float targetBlur = 0.0F;
        if (active && frame > 0.0F) {
            float yaw = player.getYRot();
            float pitch = player.getXRot();
            if (havePrev) {
                // Wrapped so crossing ±180 counts as the short way round: 179 to -179 is 2
                // degrees, not 358.
                float dYaw = Mth.wrapDegrees(yaw - prevYaw);
                float dPitch = pitch - prevPitch;
                // Degrees per second over this frame; 160 deg/s gives a target of 0.5.
                float speed = (float) Math.hypot(dYaw, dPitch) / frame;
                targetBlur = Mth.clamp(speed / SATURATE_DEG_PER_SEC, 0.0F, 1.0F);
                // Ease the smear direction toward the current turn direction (a damped wake)
                float len = (float) Math.hypot(dYaw, dPitch);
                if (len > 0.001F) {
                    // Capped at 1 so a long frame lands on the new direction instead of
                    // overshooting it.
                    float k = Math.min(DIR_EASE_PER_SEC * frame, 1.0F);
                    float nx = dirX + (dYaw / len - dirX) * k;
                    float ny = dirY + (dPitch / len - dirY) * k;
                    float n = (float) Math.hypot(nx, ny);
                    // Skipped when opposite turns cancel to near zero, leaving the old direction
                    // in place.
                    if (n > 0.001F) {
                        dirX = nx / n;
                        dirY = ny / n;
                    }
                }
            }
            prevYaw = yaw;
            prevPitch = pitch;
            havePrev = true;
        } else {
            // Left the Tangle or the world is paused: forget the prior turn so re-entry has no spike
            havePrev = false;
        }

        // Ease the score up quickly and down slowly, in real seconds scaled by the frame time
        float rate = targetBlur > current ? RISE_EASE_PER_SEC : FALL_EASE_PER_SEC;
        // At 20 fps a rising smear closes 30% of the gap per frame and a falling one 8%.
        current += (targetBlur - current) * Math.min(rate * frame, 1.0F);

        // The turn state above is kept up to date even while nothing is drawn.
        if (current <= OFF) return;
        // After a failed load nothing is retried until the next resource reload clears the flag.
        if (failed || !load()) return;

        // Keep the chain's targets in sync with the live main color target after a window resize
        RenderTarget main = client.getMainRenderTarget();
        // Also runs the first resize after a load, since load() sets width to -1.
        if (main.width != width || main.height != height) {
            width = main.width;
            height = main.height;
            processor.resize(width, height);
        }

        processor.setUniform("Blur", current);
        processor.setUniform("DirX", dirX);
        processor.setUniform("DirY", dirY);

        // Reset the GL state before running the passes
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        processor.process(counter.getGameTimeDeltaTicks());
    }

    /** Builds the chain lazily (off the main color target), returning false on any failure */
    private static boolean load() {
        if (processor != null) return true;
        Minecraft client = Minecraft.getInstance();
        try {
            processor = new PostChain(client.getTextureManager(), client.getResourceManager(), client.getMainRenderTarget(), CHAIN);
            width = -1; // force a resize to the real dimensions before the first process()
            return true;
        } catch (Exception e) {
            LoggerFactory.getLogger("mindworks/dementia/shader").warn("tangle confusion effect disabled: {}", e.toString());
            failed = true;
            return false;
        }
    }

    private static void close() {
        if (processor != null) {
            processor.close();
            processor = null;
        }
    }
}
