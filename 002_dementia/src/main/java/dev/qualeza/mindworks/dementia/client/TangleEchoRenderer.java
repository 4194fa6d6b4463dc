package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.qualeza.mindworks.client.shadow.ShadowRenderer;
import dev.qualeza.mindworks.dementia.client.echo.EchoRenderer;
import dev.qualeza.mindworks.entity.ShadowEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * An echo of the Tangle's owner: drawn with the owner's washed-out skin, and with a face overlay
 * stamped over its head taken from another part of the same skin.
 */
public class TangleEchoRenderer extends EchoRenderer {

    /** Which overlay is stamped over the face (See {@link TangleShadows#face}) */
    public enum Face { SMEARED, BLANK, WRONG }

    /** The skin region drawn over the face, as {@code [u1, v1, u2, v2]} in skin pixels per {@link Face} */
    private static final float[][] UV = { {9, 13, 15, 13.5F}, {24, 8, 32, 16}, {8, 16, 16, 8} };
    /**
     * Half-width of the face quad and its distance in front of the head centre, just past the
     * head's 0.25 half-width.
     */
    private static final float OUT = 0.2875F;

    public TangleEchoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        addLayer(new LostFace(this));
    }

    @Override
    protected PlayerSkin skin() {
        UUID owner = TangleHouses.owner();
        Minecraft client = Minecraft.getInstance();
        PlayerInfo entry = owner != null && client.getConnection() != null ? client.getConnection().getPlayerInfo(owner) : null;
        // Null when the owner is unset, unknown to the connection, or there is no connection.
        return entry == null ? null : entry.getSkin();
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowEntity entity) {
        // A washed-out copy of the skin
        return WashedSkins.of(super.getTextureLocation(entity));
    }

    /** The entity's own alpha, scaled by the echo fade */
    @Override
    protected float alpha(ShadowEntity entity, float tickDelta) {
        // Both factors multiply, so either one at 0 hides the echo.
        return entity.alpha(tickDelta) * TangleShadows.echoAlpha(entity);
    }

    /** Draws the face overlay over the front of the head, at the shadow's current alpha */
    private static final class LostFace extends RenderLayer<ShadowEntity, PlayerModel<ShadowEntity>> {
        private final RenderLayerParent<ShadowEntity, PlayerModel<ShadowEntity>> context;

        LostFace(RenderLayerParent<ShadowEntity, PlayerModel<ShadowEntity>> context) {
            super(context);
            this.context = context;
        }

        @Override
        public void render(PoseStack matrices, MultiBufferSource consumers, int light, ShadowEntity entity,
                float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
            Face face = TangleShadows.face(entity);
            // Nothing is drawn without a face or once the shadow is fully transparent.
            if (face == null || ShadowRenderer.currentAlpha <= 0) return;

            // Picks the UV row by ordinal, so it relies on the row order above.
            float[] uv = UV[face.ordinal()];
            int alpha = Math.round(ShadowRenderer.currentAlpha * 255);
            VertexConsumer buffer = consumers.getBuffer(RenderType.entityTranslucent(context.getTextureLocation(entity)));
            matrices.pushPose();
            // From here the quad is placed in the head's own space, so it turns with the head.
            getParentModel().head.translateAndRotate(matrices);
            PoseStack.Pose entry = matrices.last();
            Matrix4f m = entry.pose();
            // The face quad, just in front of the head's front face
            float top = -0.5375F, bottom = 0.037499994F;
            vertex(buffer, entry, m, -OUT, top, uv[0], uv[1], light, alpha);
            vertex(buffer, entry, m, OUT, top, uv[2], uv[1], light, alpha);
            vertex(buffer, entry, m, OUT, bottom, uv[2], uv[3], light, alpha);
            vertex(buffer, entry, m, -OUT, bottom, uv[0], uv[3], light, alpha);
            matrices.popPose();
        }

        private static void vertex(VertexConsumer buffer, PoseStack.Pose entry, Matrix4f m,
                float x, float y, float u, float v, int light, int alpha) {
            // UVs are divided by 64, which assumes a 64×64 skin; the normal faces -Z, the head's
            // front.
            buffer.addVertex(m, x, y, -OUT).setColor(255, 255, 255, alpha).setUv(u / 64, v / 64)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, -1);
        }
    }
}
