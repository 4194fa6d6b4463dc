package dev.qualeza.mindworks.dementia.client.echo;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.qualeza.mindworks.client.shadow.ShadowRenderer;
import dev.qualeza.mindworks.entity.ShadowEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The Echo's body: the player model wearing the player's own skin, at a slightly
 * reduced scale, holding whatever the recording held — drawn translucent, with
 * {@link ShadowRenderer#currentAlpha} doing the fading.
 *
 * <p>Both the wide and the slim model are built; the one matching the current
 * skin is chosen every frame.</p>
 */
public class EchoRenderer extends LivingEntityRenderer<ShadowEntity, PlayerModel<ShadowEntity>> {
    /**
     * Field initializers run after super(...), so this captures the wide model handed to the
     * superclass.
     */
    private final PlayerModel<ShadowEntity> wide = model;
    private final PlayerModel<ShadowEntity> slim;

    public EchoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.0f);
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
    }

    /** The skin the Echo wears, or null when there is no local player. */
    protected PlayerSkin skin() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : player.getSkin();
    }

    /** The fade the Echo is drawn at. */
    protected float alpha(ShadowEntity entity, float tickDelta) {
        return EchoDirector.alpha(entity, tickDelta);
    }

    @Override
    public void render(ShadowEntity entity, float entityYaw, float tickDelta, PoseStack matrices,
            MultiBufferSource vertexConsumers, int light) {
        PlayerSkin skin = skin();
        // Chosen per frame because the local player, and with it the skin, can change. With no
        // player the wide model is used, matching the default texture.
        this.model = skin != null && skin.model() == PlayerSkin.Model.SLIM ? slim : wide;

        // Pose the model and set the fade for this call, then reset the fade afterwards.
        this.model.crouching = entity.isCrouching();
        // The left arm is always empty. The right arm takes a bow pose while aiming, otherwise
        // holds or not by the main-hand item.
        this.model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        this.model.rightArmPose = entity.isAiming() ? HumanoidModel.ArmPose.BOW_AND_ARROW
                : entity.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // Clamped at zero so a negative fade never reaches ShadowRenderer as the -1 written
        // afterwards. The finally restores -1 even if rendering throws.
        ShadowRenderer.currentAlpha = Math.max(0.0f, alpha(entity, tickDelta));
        try {
            super.render(entity, entityYaw, tickDelta, matrices, vertexConsumers, light);
        } finally {
            ShadowRenderer.currentAlpha = -1.0f;
        }
    }

    @Override
    protected void scale(ShadowEntity entity, PoseStack matrices, float amount) {
        // Fifteen of sixteen pixels: a player who is not quite there.
        matrices.scale(0.9375f, 0.9375f, 0.9375f);
    }

    @Override
    protected RenderType getRenderType(ShadowEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Always translucent, whatever the visibility, translucency and glow flags say.
        return RenderType.entityTranslucent(getTextureLocation(entity));
    }

    @Override
    protected boolean shouldShowName(ShadowEntity entity) {
        return false;  // the Echo does not get a nametag
    }

    @Override
    public Vec3 getRenderOffset(ShadowEntity entity, float tickDelta) {
        // Lower the crouching body by an eighth of a block.
        return entity.isCrouching() ? new Vec3(0.0, -0.125, 0.0) : super.getRenderOffset(entity, tickDelta);
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowEntity entity) {
        PlayerSkin skin = skin();
        return skin == null ? DefaultPlayerSkin.getDefaultTexture() : skin.texture();
    }
}
