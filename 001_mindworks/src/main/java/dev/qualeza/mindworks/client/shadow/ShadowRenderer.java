/*
 * Renders the shadow entity as a translucent player body whose skin texture, arm width and outer
 * layers are chosen each frame from ShadowSkins, using the entity's skin number and the global
 * fade step. render publishes the entity's alpha in the static currentAlpha and poses the arms. It
 * then draws the body, redraws it fainter at each trail point, and adds the fishing hook and line
 * when present. A finally block resets currentAlpha to -1. The texture field carries the frame's
 * skin from render to getRenderType and getTextureLocation, so those only see the right skin after
 * render has set it.
 */
package dev.qualeza.mindworks.client.shadow;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.client.FriendMimics;
import dev.qualeza.mindworks.entity.ShadowEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a shadow with a player model and a skin that fades towards black,
 * translucent by the entity's alpha, with a fading trail and an optional
 * fishing bobber and line.
 */
public class ShadowRenderer extends HumanoidMobRenderer<ShadowEntity, HumanoidModel<ShadowEntity>> {

    /**
     * Also returned by ShadowSkins at the black step or when a skin fails to load.
     */
    public static final ResourceLocation TEXTURE = MindworksCore.id("textures/entity/shadow.png");
    private static final ResourceLocation BOBBER_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/fishing_hook.png");
    /**
     * The strip loop emits LINE_SEGMENTS + 1 vertices, 17 here.
     */
    private static final int LINE_SEGMENTS = 16;

    /**
     * Per-frame alpha; negative outside a render call.
     */
    public static float currentAlpha = -1;

    // Two bodies swapped per entity: wide and slim arms.
    private final PlayerModel<ShadowEntity> wide;
    private final PlayerModel<ShadowEntity> slim;
    /**
     * One renderer serves every shadow, so this holds whatever skin the most recent render call
     * chose.
     */
    private ResourceLocation texture = TEXTURE;

    public ShadowRenderer(EntityRendererProvider.Context ctx) {
        // The wide body is baked first so the same instance can serve as the superclass's default
        // model and be kept in the field.
        this(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false));
    }

    private ShadowRenderer(EntityRendererProvider.Context ctx, PlayerModel<ShadowEntity> wide) {
        // A radius of zero means no round ground shadow is drawn.
        super(ctx, wide, 0.0F);
        this.wide = wide;
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public void render(ShadowEntity entity, float yaw, float tickDelta, PoseStack matrices,
                       MultiBufferSource vertexConsumers, int light) {
        currentAlpha = entity.alpha(tickDelta);
        // The skin comes from the entity's UUID, while the step comes from the shared fade: a fade
        // of 0.5 gives round(0.5 × 32) = 16.
        int skin = ShadowSkins.skin(entity);
        int step = ShadowSkins.step();
        this.texture = ShadowSkins.texture(skin, step);
        // A fully black skin always uses the wide body with its outer layers hidden.
        PlayerModel<ShadowEntity> worn = ShadowSkins.slim(skin) && !ShadowSkins.black(step) ? slim : wide;
        // The same model objects are reused across entities and frames, so flags left hidden by an
        // earlier black frame must be reset before the outer layers are set.
        worn.setAllVisible(true);
        boolean outer = !ShadowSkins.black(step);
        worn.hat.visible = outer;
        worn.jacket.visible = outer;
        worn.leftSleeve.visible = outer;
        worn.rightSleeve.visible = outer;
        worn.leftPants.visible = outer;
        worn.rightPants.visible = outer;
        // Swapping the model field makes super.render and getModel draw the chosen body.
        this.model = worn;
        HumanoidModel<ShadowEntity> model = getModel();
        model.crouching = entity.isCrouching();
        // Mimicked arm poses take precedence over the poses of the held items.
        HumanoidModel.ArmPose[] mimicked = FriendMimics.poses(entity);
        if (mimicked != null) {
            // Index 0 holds the right arm and index 1 the left.
            model.rightArmPose = mimicked[0];
            model.leftArmPose = mimicked[1];
        } else {
            model.leftArmPose = entity.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
            // Aiming overrides whatever is in the main hand.
            model.rightArmPose = entity.isAiming()
                    ? HumanoidModel.ArmPose.BOW_AND_ARROW
                    : entity.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        }
        try {
            super.render(entity, yaw, tickDelta, matrices, vertexConsumers, light);
            // Each trail point is the whole body drawn again, fainter further back.
            renderTrail(entity, yaw, tickDelta, matrices, vertexConsumers, light);
            if (entity.hasBobber()) renderBobber(entity, tickDelta, matrices, vertexConsumers, light);
        } finally {
            // Runs even if drawing throws, so the alpha never outlives the render call.
            currentAlpha = -1;
        }
    }

    /**
     * Draws the body again at each trail position, at half alpha or less,
     * fading along the trail.
     */
    private void renderTrail(ShadowEntity entity, float yaw, float tickDelta, PoseStack matrices,
                             MultiBufferSource consumers, int light) {
        if (entity.getTrail().isEmpty()) return;
        // Each trail pass overwrites currentAlpha, so the full value is saved and restored
        // afterwards for the bobber.
        float alpha = currentAlpha;
        Vec3 here = entity.getPosition(tickDelta);
        int n = entity.getTrail().size();
        int i = 0;
        for (Vec3 pos : entity.getTrail()) {
            i++;
            // With alpha 1 and three points this gives 0.375, 0.25 and 0.125, and no point ever
            // reaches zero.
            currentAlpha = alpha * 0.5F * (1 - i / (float) (n + 1));
            matrices.pushPose();
            // Trail points are world positions, while the pose sits at the entity, so they are
            // taken relative to its interpolated position.
            matrices.translate(pos.x - here.x, pos.y - here.y, pos.z - here.z);
            // Calling super.render instead of render avoids recursing into the trail and bobber
            // and leaves currentAlpha untouched.
            super.render(entity, yaw, tickDelta, matrices, consumers, light);
            matrices.popPose();
        }
        currentAlpha = alpha;
    }

    private void renderBobber(ShadowEntity entity, float tickDelta, PoseStack matrices,
                              MultiBufferSource consumers, int light) {
        // Maps 0–1 to 0–255; 0.5 rounds to 128.
        int alpha = Math.round(currentAlpha * 255.0F);
        // The pose is at the entity's render origin, so positions are taken
        // relative to it.
        Vec3 origin = entity.getPosition(tickDelta).add(getRenderOffset(entity, tickDelta));
        Vec3 bobber = entity.bobberPos(tickDelta);
        matrices.pushPose();
        matrices.translate(bobber.x - origin.x, bobber.y - origin.y, bobber.z - origin.z);
        // The hook: a camera-facing quad with vanilla's texture.
        matrices.pushPose();
        // Halves the quad to half a block across.
        matrices.scale(0.5F, 0.5F, 0.5F);
        matrices.mulPose(entityRenderDispatcher.cameraOrientation());
        PoseStack.Pose quad = matrices.last();
        var hookBuffer = consumers.getBuffer(RenderType.entityTranslucent(BOBBER_TEXTURE));
        // bobberVertex subtracts 0.5 from x and y to centre the quad, and v runs opposite to y so
        // the texture is not upside down.
        bobberVertex(hookBuffer, quad, light, alpha, 0.0F, 0, 0, 1);
        bobberVertex(hookBuffer, quad, light, alpha, 1.0F, 0, 1, 1);
        bobberVertex(hookBuffer, quad, light, alpha, 1.0F, 1, 1, 0);
        bobberVertex(hookBuffer, quad, light, alpha, 0.0F, 1, 0, 0);
        matrices.popPose();
        // The line, from the bobber to the rod tip.
        Vec3 line = rodTip(entity, tickDelta).subtract(bobber.add(0.0, 0.25, 0.0));
        VertexConsumer strip = consumers.getBuffer(RenderType.lineStrip());
        PoseStack.Pose entry = matrices.last();
        // The last vertex's end of 17/16 lies past the tip and only sets its normal direction.
        for (int i = 0; i <= LINE_SEGMENTS; i++) {
            lineVertex(strip, entry, alpha, (float) line.x, (float) line.y, (float) line.z,
                    i / (float) LINE_SEGMENTS, (i + 1) / (float) LINE_SEGMENTS);
        }
        matrices.popPose();
    }

    private static void bobberVertex(VertexConsumer buffer, PoseStack.Pose entry, int light, int alpha,
                                     float x, int y, int u, int v) {
        buffer.addVertex(entry, x - 0.5F, y - 0.5F, 0.0F).setColor(255, 255, 255, alpha)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(entry, 0.0F, 1.0F, 0.0F);
    }

    /**
     * One vertex of the sagging line strip, with its normal pointing towards
     * the next point.
     */
    private static void lineVertex(VertexConsumer buffer, PoseStack.Pose entry, int alpha,
                                   float x, float y, float z, float start, float end) {
        // The sag factor (s² + s)/2 is 0 at s = 0, 1 at s = 1 and 0.375 at s = 0.5, so the middle
        // drops below a straight line whenever the tip is above the bobber.
        float px = x * start;
        float py = y * (start * start + start) * 0.5F + 0.25F;
        float pz = z * start;
        float dx = x * end - px;
        float dy = y * (end * end + end) * 0.5F + 0.25F - py;
        float dz = z * end - pz;
        float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        buffer.addVertex(entry, px, py, pz).setColor(0, 0, 0, alpha)
                .setNormal(entry, dx / length, dy / length, dz / length);
    }

    /** The end of his rod in world coordinates. */
    public static Vec3 rodTip(ShadowEntity entity, float tickDelta) {
        // Sideways from his body, out ahead of it and below the eyes.
        float bodyYaw = Mth.lerp(tickDelta, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        // At yaw 0 and scale 1 the tip sits 0.35 towards −x, 0.8 towards +z and 0.45 below the
        // eyes, plus 0.1875 lower while crouching.
        double sin = Mth.sin(bodyYaw);
        double cos = Mth.cos(bodyYaw);
        double side = 0.35 * entity.getScale();
        double forward = 0.8 * entity.getScale();
        double sneak = entity.isCrouching() ? -0.1875 : 0.0;
        return entity.getEyePosition(tickDelta).add(
                -cos * side - sin * forward,
                sneak - 0.45 * entity.getScale(),
                -sin * side + cos * forward);
    }

    @Override
    public boolean shouldRender(ShadowEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // Also draws while the body is culled if the box from the bobber to the eyes, grown by
        // 0.5, is visible, so the line stays on screen.
        return super.shouldRender(entity, frustum, x, y, z)
                || entity.hasBobber() && frustum.isVisible(
                new AABB(entity.bobberPos(1.0F), entity.getEyePosition()).inflate(0.5));
    }

    @Override
    protected void setupRotations(ShadowEntity entity, PoseStack matrices, float animationProgress,
                                  float bodyYaw, float tickDelta, float scale) {
        super.setupRotations(entity, matrices, animationProgress, bodyYaw, tickDelta, scale);
        // Roll about the middle of the bounding box.
        float roll = entity.getRoll();
        // The roll is skipped at zero; otherwise translating up, rotating about Z and translating
        // back puts the pivot at half the bounding-box height.
        if (roll != 0.0F) {
            float middle = entity.getBbHeight() / 2.0F;
            matrices.translate(0.0F, middle, 0.0F);
            matrices.mulPose(Axis.ZP.rotationDegrees(roll));
            matrices.translate(0.0F, -middle, 0.0F);
        }
    }

    @Override
    protected RenderType getRenderType(ShadowEntity entity, boolean showBody, boolean translucent,
                                       boolean showOutline) {
        // The flags are ignored, so the body is always translucent with the texture render picked
        // for this frame.
        return RenderType.entityTranslucent(texture);
    }

    // Crouching lowers the body.
    @Override
    public Vec3 getRenderOffset(ShadowEntity entity, float tickDelta) {
        // renderBobber adds this offset to its origin, so the hook stays in place while crouching.
        return entity.isCrouching() ? new Vec3(0.0, -0.125, 0.0) : super.getRenderOffset(entity, tickDelta);
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowEntity entity) {
        // Reads the same per-frame field as getRenderType.
        return texture;
    }
}
