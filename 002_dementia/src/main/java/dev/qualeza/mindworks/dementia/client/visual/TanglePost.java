/*
 * Wraps one post-processing chain loaded from shaders/post/<name>.json, built lazily on the first
 * begin(). If loading throws, the instance logs once and stays off until a resource reload, whose
 * listener closes the chain and clears the failure. Each frame, saveDepth() runs once before any
 * pass. Each pass then calls begin() to load, resize and push the shared uniforms, calls set() for
 * its own uniforms, and ends with draw(). The static scale is set by the caller around each pass
 * so that "Strength" fades in.
 */
package dev.qualeza.mindworks.dementia.client.visual;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.qualeza.mindworks.client.MindShader;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.LoggerFactory;

/** One tangle shader over the settled frame, its parameters kept current each frame. */
public final class TanglePost {

    /**
     * One depth copy shared by all instances, saved once per frame and restored after each draw.
     */
    private static TextureTarget depth;
    /** Multiplier on every frame's "Strength", for sub-shaders that fade in gradually. */
    static float scale = 1.0F;
    /**
     * Numbers instances so that each reload listener id is unique, even when two posts share a
     * name.
     */
    private static int instances;

    private final ResourceLocation chain;
    private final String name;
    /**
     * Null until the first successful load, and again after each reload.
     */
    private PostChain processor;
    private boolean failed;
    private int width;
    private int height;

    public TanglePost(String name) {
        this.name = name;
        int instance = ++instances;
        this.chain = ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "shaders/post/" + name + ".json");
        // On resource reload, drop the chain so begin() rebuilds it lazily.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public ResourceLocation getFabricId() {
                        return ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "post_" + name + "_" + instance);
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager resourceManager) {
                        // Closing and clearing failed makes the next begin() rebuild the chain
                        // from the new resources.
                        TanglePost.this.close();
                        TanglePost.this.failed = false;
                    }
                });
    }

    /** Feed the per-frame uniforms, or false when the shader cannot run this session. */
    public boolean begin() {
        // Checking failed first stops a broken chain from being rebuilt and re-logged every frame.
        if (failed || !load()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        // Resizes only when the window size changes; load() sets width to -1 so the first frame
        // always resizes.
        if (main.width != this.width || main.height != this.height) {
            this.width = main.width;
            this.height = main.height;
            processor.resize(this.width, this.height);
        }
        Camera camera = mc.gameRenderer.getMainCamera();
        set("Yaw", (float) Math.toRadians(camera.getYRot()));
        set("Pitch", (float) Math.toRadians(camera.getXRot()));
        set("TanFov", (float) Math.tan(Math.toRadians(TangleVisuals.fov()) / 2.0));
        set("Aspect", (float) this.width / Math.max(1, this.height));
        set("Far", mc.gameRenderer.getDepthFar());
        set("Clock", TangleVisuals.clock() % 3600.0F);
        set("Heart", MindShader.heartPhase());
        return true;
    }

    /** Set a uniform, scaling "Strength" by the current fade. */
    public void set(String name, float value) {
        // Must follow a begin() that returned true, because processor is null before a load.
        processor.setUniform(name, name.equals("Strength") ? value * scale : value);
    }

    /** Copy the world depth aside, then rebind the main target for drawing the world. */
    public static void saveDepth() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (depth == null) {
            // The true flag gives the target a depth buffer, which copyDepthFrom fills.
            depth = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        } else if (depth.width != main.width || depth.height != main.height) {
            depth.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        depth.copyDepthFrom(main);
        // The depth copy changes the bound framebuffer, so main is bound again for the world
        // drawing that follows.
        main.bindWrite(false);
    }

    /** Draw the fullscreen chain, then put depth back so world rendering continues. */
    public void draw(DeltaTracker deltaTracker) {
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        // Runs the chain with the game-time delta since the last frame.
        processor.process(deltaTracker.getGameTimeDeltaTicks());
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Restores the world depth saved earlier, which lets later passes and world rendering
        // depth-test as before; this is skipped if saveDepth has never run.
        if (depth != null) {
            main.copyDepthFrom(depth);
        }
        main.bindWrite(false);
        RenderSystem.enableDepthTest();
    }

    private boolean load() {
        if (processor != null) {
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            processor = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
                    mc.getMainRenderTarget(), chain);
            this.width = -1; // force a first resize in begin()
            return true;
        } catch (Exception e) {
            // The failure is logged once, since failed blocks further attempts until a reload.
            LoggerFactory.getLogger("mindworks/dementia/shader").warn("{} disabled: {}", name, e.toString());
            failed = true;
            return false;
        }
    }

    private void close() {
        if (processor != null) {
            processor.close();
            processor = null;
        }
    }
}
