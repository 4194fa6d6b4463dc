/*
 * Draws a lost copy as a slightly shrunk player model in a washed version of its owner's skin,
 * with the face hidden behind a square cut from the same texture. Each frame picks the slim or
 * wide arm model from the owner's skin and writes the body alpha into the shared
 * ShadowRenderer.currentAlpha. The base renderer then draws the body and layers, and the value is
 * reset afterwards. The NoFace layer reads that value, so face and body fade together. Without a
 * known owner, the wide model and default skin are used.
 */
package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.qualeza.mindworks.client.shadow.ShadowRenderer;
import dev.qualeza.mindworks.dementia.tangle.LostCopy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

// Draws a lost copy in its owner's washed skin, translucent, with the face covered.
public class LostCopyRenderer extends LivingEntityRenderer<LostCopy, PlayerModel<LostCopy>> {
    // Skin texture region (pixels) drawn over the face.
    private static final float U0 = 24f;
    /**
     * These pixel bounds are the back of the head in the standard 64×64 skin layout, so the face
     * shows the back of the head.
     */
    private static final float V0 = 8f;
    private static final float U1 = 32f;
    private static final float V1 = 16f;
    // Half-width of the face quad and its distance in front of the head.
    private static final float OUT = 0.2875f;

    // Both arm shapes; the one matching the owner's skin is used each frame.
    private final PlayerModel<LostCopy> wide;
    private final PlayerModel<LostCopy> slim;

    public LostCopyRenderer(EntityRendererProvider.Context ctx) {
        // A shadow radius of 0 draws no ground shadow.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false),
                0f);
        // The base constructor put the wide model in this.model; it is kept here because render
        // swaps this.model every frame.
        this.wide = this.model;
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM),
                true);
        addLayer(new NoFace(this));
    }

    private static PlayerSkin skin(LostCopy copy) {
        Minecraft client = Minecraft.getInstance();
        // Null when there is no connection, the copy has no owner, or the owner is not in the
        // player list.
        PlayerInfo entry = client.getConnection() == null ? null
                : copy.getOwner()
                .map(client.getConnection()::getPlayerInfo)
                .orElse(null);
        return entry == null ? null : entry.getSkin();
    }

    @Override
    public void render(LostCopy copy, float yaw, float tickDelta,
                       PoseStack matrices, MultiBufferSource consumers, int light) {
        PlayerSkin skin = skin(copy);
        this.model = skin != null && skin.model() == PlayerSkin.Model.SLIM
                ? this.slim : this.wide;

        // While fading, the body's alpha drops over 30 ticks.
        int fading = copy.fading();
        // Example: fading 15 with tickDelta 0.5 gives (15 − 0.5) / 30 ≈ 0.48; fading 0 means not
        // fading and draws fully opaque.
        ShadowRenderer.currentAlpha = fading == 0 ? 1f
                : Math.max(0f, (fading - tickDelta) / 30f);
        super.render(copy, yaw, tickDelta, matrices, consumers, light);
        // The face layer runs inside super.render and sees the alpha; resetting it here keeps it
        // from reaching anything drawn later.
        ShadowRenderer.currentAlpha = -1f;
    }

    @Override
    protected RenderType getRenderType(LostCopy copy, boolean showBody,
                                       boolean translucent, boolean showOutline) {
        // Translucent whatever the flags say, so the alpha set in render always blends.
        return RenderType.entityTranslucent(getTextureLocation(copy));
    }

    @Override
    protected void scale(LostCopy copy, PoseStack matrices, float amount) {
        // Same factor the player renderer uses, so the copy matches a player's size.
        matrices.scale(0.9375f, 0.9375f, 0.9375f);
    }

    @Override
    protected boolean shouldShowName(LostCopy copy) {
        return false;
    }

    @Override
    public ResourceLocation getTextureLocation(LostCopy copy) {
        PlayerSkin skin = skin(copy);
        return WashedSkins.of(
                skin == null ? DefaultPlayerSkin.getDefaultTexture() : skin.texture());
    }

    // Draws a quad over the head's face, with the same alpha as the body.
    private static final class NoFace extends RenderLayer<LostCopy, PlayerModel<LostCopy>> {
        private final RenderLayerParent<LostCopy, PlayerModel<LostCopy>> context;

        NoFace(RenderLayerParent<LostCopy, PlayerModel<LostCopy>> context) {
            super(context);
            this.context = context;
        }

        @Override
        public void render(PoseStack matrices, MultiBufferSource consumers, int light,
                           LostCopy copy, float limbAngle, float limbDistance,
                           float tickDelta, float animationProgress,
                           float headYaw, float headPitch) {
            // Skips the square once the copy has fully faded.
            if (ShadowRenderer.currentAlpha <= 0f) {
                return;
            }
            int alpha = Math.round(ShadowRenderer.currentAlpha * 255f);
            VertexConsumer buffer = consumers.getBuffer(
                    RenderType.entityTranslucent(context.getTextureLocation(copy)));
            matrices.pushPose();
            // From here units are blocks around the head's pivot: the head spans x −0.25 to 0.25
            // and y −0.5 to 0, and its face lies at z −0.25.
            getParentModel().head.translateAndRotate(matrices);
            PoseStack.Pose entry = matrices.last();
            Matrix4f m = entry.pose();
            // Top and bottom reach 0.0375 past the head, as OUT does sideways and in front, so the
            // square sits just outside both the head and its hat layer.
            float top = -0.5375f;
            float bottom = 0.037499994f;
            vertex(buffer, entry, m, -OUT, top, U0, V0, light, alpha);
            vertex(buffer, entry, m, OUT, top, U1, V0, light, alpha);
            vertex(buffer, entry, m, OUT, bottom, U1, V1, light, alpha);
            vertex(buffer, entry, m, -OUT, bottom, U0, V1, light, alpha);
            matrices.popPose();
        }

        private static void vertex(VertexConsumer buffer, PoseStack.Pose entry,
                                   Matrix4f m, float x, float y, float u, float v,
                                   int light, int alpha) {
            // Each corner lies at z = −OUT in front of the face, with the normal pointing out
            // along −z; dividing by 64 turns skin pixels into texture coordinates.
            buffer.addVertex(m, x, y, -OUT)
                    .setColor(255, 255, 255, alpha)
                    .setUv(u / 64f, v / 64f)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(entry, 0f, 0f, -1f);
        }
    }
}
