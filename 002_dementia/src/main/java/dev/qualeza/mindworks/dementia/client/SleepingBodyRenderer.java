/*
 * Draws a sleeping body as a player model whose arm width and texture follow its owner's skin when
 * the owner is on this connection, and the default skin otherwise. Each render call picks the
 * model before handing off to the base renderer, and the texture lookup repeats the same skin
 * search.
 */
package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.qualeza.mindworks.dementia.tangle.SleepingBody;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class SleepingBodyRenderer extends LivingEntityRenderer<SleepingBody, PlayerModel<SleepingBody>> {
	private final PlayerModel<SleepingBody> wide;
	private final PlayerModel<SleepingBody> slim;

	public SleepingBodyRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0F);
		// The model handed to the base constructor is kept as the wide choice, so render can
		// switch back to it after drawing a slim body.
		wide = model;
		slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
	}

	/** The owner's live skin entry, when they are on this connection. */
	private static PlayerSkin skin(SleepingBody body) {
		Minecraft client = Minecraft.getInstance();
		// Null when there is no connection, no owner, or the owner has no entry here, which means
		// the wide model and the default texture.
		PlayerInfo entry = client.getConnection() == null ? null
				: body.getOwner().map(client.getConnection()::getPlayerInfo).orElse(null);
		return entry == null ? null : entry.getSkin();
	}

	@Override
	public void render(SleepingBody body, float yaw, float tickDelta, PoseStack matrices, MultiBufferSource consumers, int light) {
		PlayerSkin skin = skin(body);
		// One model field serves every body this renderer draws, so it is set again on each call.
		model = skin != null && skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
		super.render(body, yaw, tickDelta, matrices, consumers, light);
	}

	@Override
	protected void scale(SleepingBody body, PoseStack matrices, float amount) {
		// Shrinks the body to 15/16 of its size on every axis.
		matrices.scale(0.9375F, 0.9375F, 0.9375F);
	}

	@Override
	protected boolean shouldShowName(SleepingBody body) {
		return false;
	}

	@Override
	public ResourceLocation getTextureLocation(SleepingBody body) {
		PlayerSkin skin = skin(body);
		return skin == null ? DefaultPlayerSkin.getDefaultTexture() : skin.texture();
	}
}
