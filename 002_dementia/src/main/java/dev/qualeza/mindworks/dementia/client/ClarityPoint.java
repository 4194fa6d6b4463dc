/*
 * Shows a server-chosen world point as a star and, when the point is not ahead, as a glow on a
 * side of the HUD. The network handler writes on, target and color; the tick moves the shared
 * opacity shown toward 1 or 0 by 0.08 per tick, so a full fade takes 13 ticks, and advances the
 * pulse counter. After the translucent pass draw renders two additively blended, camera-facing
 * quads at the point, ignoring depth so terrain never hides it. The HUD callback edge tints a glow
 * texture on the side of the point's bearing, stronger the further behind the player it lies. Both
 * renderers skip work while shown is zero or no target has arrived.
 */
package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.dementia.net.TangleTargetPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Draws a star at a world point sent by the server, fading in while the server keeps
 * it on and out otherwise, plus a dim glow at the screen edge when the point lies
 * off to the side or behind.
 */
public final class ClarityPoint {

    private static final ResourceLocation STAR =
            ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "textures/entity/tangle_star.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "textures/entity/tangle_glow.png");

    /** Inside this it is drawn at its true distance; beyond it, at this distance on the same bearing. */
    private static final double SHOWN_AT = 24.0;
    /** Angular size, as a fraction of its distance. */
    private static final float ANGULAR = 0.07F;
    private static final float FADE = 0.08F;

    /**
     * Last point sent while on; it is kept when off so the star fades out where it was.
     */
    private static Vec3 target;
    /**
     * Packed 0xRRGGBB, unpacked in draw and edge.
     */
    private static int color;
    private static boolean on;
    private static float shown;
    /**
     * Tick counter driving the size pulse.
     */
    private static float age;

    private ClarityPoint() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(TangleTargetPayload.ID, (payload, context) -> {
            on = payload.on();
            // An off payload leaves target and color unchanged.
            if (on) {
                target = new Vec3(payload.x(), payload.y(), payload.z());
                color = payload.color();
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no player the star fades out.
            if (client.player == null) on = false;
            shown = Mth.clamp(shown + (on ? FADE : -FADE), 0.0F, 1.0F);
            age++;
        });

        WorldRenderEvents.AFTER_TRANSLUCENT.register(ClarityPoint::draw);
        HudRenderCallback.EVENT.register(ClarityPoint::edge);
    }

    private static void draw(WorldRenderContext context) {
        if (shown <= 0.0F || target == null) return;
        Camera camera = context.camera();
        // Camera-relative offset, matching the translation applied to the position matrix below.
        Vec3 to = target.subtract(camera.getPosition());
        double distance = to.length();

        // Beyond the cap the point is pulled in along its bearing to the cap distance.
        Vec3 at = distance > SHOWN_AT ? to.scale(SHOWN_AT / distance) : to;
        // Size grows with shown distance to keep a constant apparent size, plus a ±12% pulse;
        // beyond the cap it is 24 × 0.07 = 1.68 before pulsing.
        float size = (float) at.length() * ANGULAR * (1.0F + 0.12F * Mth.sin(age * 0.12F));

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // The model-view stack is set to identity so only the context's position matrix applies,
        // then popped at the end to leave it as found.
        modelView.identity();
        RenderSystem.applyModelViewMatrix();

        // Rotating by the camera orientation makes the quad face the viewer.
        Matrix4f matrix = new Matrix4f(context.positionMatrix())
                .translate((float) at.x, (float) at.y, (float) at.z)
                .rotate(camera.rotation());

        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, STAR);
        RenderSystem.enableBlend();
        // Additive blending with depth test, depth writes and culling off, so the star brightens
        // what is behind it and shows through terrain; each setting is put back below.
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // A dim white layer under the coloured star.
        int alpha = (int) (255 * shown);
        // The white layer uses a third of the alpha at 3× size, under the coloured one at 3.2×.
        quad(matrix, size * 3.0F, 255, 255, 255, alpha / 3);
        quad(matrix, size * 3.2F, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Draws a square of half-width size around the matrix origin in its xy plane, with v = 0 at +y
     * so the texture's top row is at the top.
     */
    private static void quad(Matrix4f matrix, float size, int red, int green, int blue, int alpha) {
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        buffer.addVertex(matrix, -size, -size, 0.0F).setUv(0.0F, 1.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, size, -size, 0.0F).setUv(1.0F, 1.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, size, size, 0.0F).setUv(1.0F, 0.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, -size, size, 0.0F).setUv(0.0F, 0.0F).setColor(red, green, blue, alpha);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * A dim glow at the screen edge on the side of the point's bearing, when it is
     * not roughly ahead.
     */
    private static void edge(GuiGraphics context, DeltaTracker counter) {
        Minecraft client = Minecraft.getInstance();
        if (shown <= 0.0F || target == null || client.player == null) return;

        // Only horizontal directions are compared, so looking up or down does not change the
        // result.
        Vec3 look = client.player.getViewVector(1.0F).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 to = target.subtract(client.player.getEyePosition()).multiply(1.0, 0.0, 1.0).normalize();
        double dot = look.dot(to);
        if (dot > 0.5) return; // roughly ahead — the star itself is in view

        // The sign of this horizontal cross product picks the right edge when positive.
        boolean right = (look.x * to.z - look.z * to.x) > 0.0;
        // Zero at dot 0.5, 0.625 at dot 0 (side-on), full at dot -0.3 or below, then scaled by
        // shown.
        float strength = (float) Mth.clamp((0.5 - dot) / 0.8, 0.0, 1.0) * shown;
        int w = context.guiWidth();
        int h = context.guiHeight();
        int size = h; // a full-height band at the edge
        // The band is h wide; on the right a third of it is on screen, on the left it starts at
        // -2h/3 so its right third shows, e.g. for h = 240, x = w - 80 or -160.
        int x = right ? w - size / 3 : -size * 2 / 3;

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        context.setColor(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F, 0.55F * strength);
        context.blit(GLOW, x, 0, size, h, 0.0F, 0.0F, 32, 32, 32, 32);
        // Reset so later HUD drawing is not tinted.
        context.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
