package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.qualeza.mindworks.dementia.tangle.TangleFlame;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Renders the flame with two texture layers in the eyes render type (full
 * brightness): an animated fire body and a soft halo. The size pulses for
 * some kinds and everything is tinted with the flame's colour.
 */
public class TangleFlameRenderer extends EntityRenderer<TangleFlame> {
    private static final ResourceLocation FLAME =
            ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "textures/entity/tangle_flame.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "textures/entity/tangle_glow.png");
    /** The animation sheet: eight frames stacked vertically. */
    private static final int FRAMES = 8;
    /**
     * Packed light with block and sky light both at 15, so the quads ignore the light value passed
     * to render.
     */
    private static final int FULL_LIGHT = 0xF000F0;

    public TangleFlameRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius means no ground shadow is drawn under the flame.
        this.shadowRadius = 0F;
    }

    @Override
    public void render(TangleFlame flame, float yaw, float tickDelta, PoseStack matrices,
                       MultiBufferSource consumers, int light) {
        float t = flame.tickCount + tickDelta;
        float size = flame.size();
        // Only kinds 0 and 4 throb; the others keep a steady size.
        if (flame.kind() == TangleFlame.FIRE || flame.kind() == TangleFlame.BEACON) {
            // The two waves add at most ±9% together, so a size of 1.0 stays between 0.91 and
            // 1.09.
            size *= 1F + 0.06F * Mth.sin(t * 0.08F) + 0.03F * Mth.sin(t * 0.31F);
        }
        int color = flame.color();
        // Only the low 24 bits are read as 0xRRGGBB; any alpha bits in the colour are dropped.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // Only kind 1 bobs up and down.
        float bob = flame.kind() == TangleFlame.MEMORY ? 0.12F * Mth.sin(t * 0.1F + flame.getId()) : 0F;
        matrices.pushPose();
        matrices.translate(0, bob + 0.1F, 0);
        // This must come after the translate and before the scale, so the lift stays vertical in
        // world space and the quads face the camera.
        matrices.mulPose(this.entityRenderDispatcher.cameraOrientation());
        matrices.scale(size, size, size);
        PoseStack.Pose entry = matrices.last();

        // Soft billboard halo, darkened.
        float halo = 0.95F + 0.08F * Mth.sin(t * 0.2F);
        // The halo spans y from -0.45·halo to 1.45·halo, so it sits mostly above the origin. Its
        // tint is 3/5 of the colour, e.g. 255 becomes 153.
        quad(consumers.getBuffer(RenderType.eyes(GLOW)), entry, -halo, -halo * 0.45F, halo, halo * 1.45F,
                0F, 0F, 1F, 1F, (r * 3) / 5, (g * 3) / 5, (b * 3) / 5, 0xFF);

        // The fire body: two offset side layers showing a shifted frame, the
        // main body, and a pale core. The frame advances every 2.5 ticks and
        // is offset per entity so neighbouring flames don't flicker in sync.
        int frame = ((int) (t / 2.5F + flame.getId())) % FRAMES;
        // Example: t = 10 and id 3 give 4 + 3 = 7, so frame 7 uses v from 0.875 to 1.0.
        float v0 = frame / (float) FRAMES;
        float v1 = (frame + 1) / (float) FRAMES;
        VertexConsumer fire = consumers.getBuffer(RenderType.eyes(FLAME));
        // The side layers use a different sheet row than the main body.
        int frameB = (frame + 3) % FRAMES;
        float b0 = frameB / (float) FRAMES;
        float b1 = (frameB + 1) / (float) FRAMES;
        // This layer passes u0 = 1 and u1 = 0, so its texture is mirrored. Both side layers use
        // 3/4 of the colour, e.g. 255 becomes 191.
        quad(fire, entry, -0.62F, 0F, 0.18F, 0.95F, 1F, b0, 0F, b1, (r * 3) / 4, (g * 3) / 4, (b * 3) / 4, 0xFF);
        quad(fire, entry, -0.18F, 0F, 0.62F, 0.90F, 0F, b0, 1F, b1, (r * 3) / 4, (g * 3) / 4, (b * 3) / 4, 0xFF);
        quad(fire, entry, -0.50F, 0F, 0.50F, 1.20F, 0F, v0, 1F, v1, r, g, b, 0xFF);
        // The core ignores the flame colour and always uses the fixed pale tint.
        quad(fire, entry, -0.26F, 0.02F, 0.26F, 0.70F, 0F, v0, 1F, v1, 0xFF, 0xF5, 0xD7, 0xFF);
        // The pose is popped before super.render, so the base renderer sees the unrotated,
        // unscaled stack.
        matrices.popPose();

        super.render(flame, yaw, tickDelta, matrices, consumers, light);
    }

    /** A flat quad in the current pose, written at full brightness. */
    private static void quad(VertexConsumer buffer, PoseStack.Pose entry, float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1, int r, int g, int b, int a) {
        Matrix4f m = entry.pose();
        // Corners go x0y0, x1y0, x1y1, x0y1. The bottom edge takes v1 because texture v grows
        // downward.
        buffer.addVertex(m, x0, y0, 0F).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT).setNormal(entry, 0F, 1F, 0F);
        buffer.addVertex(m, x1, y0, 0F).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT).setNormal(entry, 0F, 1F, 0F);
        buffer.addVertex(m, x1, y1, 0F).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT).setNormal(entry, 0F, 1F, 0F);
        buffer.addVertex(m, x0, y1, 0F).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT).setNormal(entry, 0F, 1F, 0F);
    }

    @Override
    protected boolean shouldShowName(TangleFlame flame) {
        return false;
    }

    @Override
    public ResourceLocation getTextureLocation(TangleFlame flame) {
        return FLAME;
    }
}
