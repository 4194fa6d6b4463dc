/*
 * Bends the sky pass: inside renderSky, the time of day goes through DoubleSunset.angle and the
 * star brightness through TangleSky.stars. Once the sky is drawn, a second sun is added on top.
 * That sun takes its angle from the same DoubleSunset call, so it keeps pace with the bent real
 * sun, and its fade and tilt come from TangleSky.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.dementia.client.DoubleSunset;
import dev.qualeza.mindworks.dementia.client.TangleSky;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The sky's angle, its stars and the tangle's second sun. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
	private static final String SKY = "renderSky(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FLnet/minecraft/client/Camera;ZLjava/lang/Runnable;)V";
	private static final ResourceLocation SUN = ResourceLocation.withDefaultNamespace("textures/environment/sun.png");

	/**
	 * Only the value as renderSky reads it is changed, not the level's time itself.
	 */
	@ModifyExpressionValue(method = SKY, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getTimeOfDay(F)F"))
	private float mindworksDementia$angle(float angle) {
		return DoubleSunset.angle(angle);
	}

	@ModifyExpressionValue(method = SKY, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getStarBrightness(F)F"))
	private float mindworksDementia$stars(float brightness, @Local(argsOnly = true) float partialTick) {
		return TangleSky.stars(brightness, partialTick);
	}

	/** The second sun runs the real one's course, tilted off it to one side, as bright as it has faded in. */
	@Inject(method = SKY, at = @At("TAIL"))
	private void mindworksDementia$secondSun(Matrix4f frustum, Matrix4f projection, float partialTick, Camera camera,
			boolean foggy, Runnable fog, CallbackInfo ci) {
		float alpha = TangleSky.secondSunAlpha();
		// While the second sun is fully faded, nothing is drawn and no render state is touched.
		if (alpha <= 0.0F) return;
		float angle = DoubleSunset.angle(Minecraft.getInstance().level.getTimeOfDay(partialTick));
		// Starts from a copy, so the caller's frustum matrix is left as it was. The Z turn tilts
		// by direction times 0.3 radians, and the X turn maps the angle fraction onto a full
		// circle, so 0.25 gives a quarter turn.
		Matrix4f sun = new Matrix4f(frustum).rotateY(-Mth.HALF_PI)
				.rotateZ(TangleSky.secondSunDirection() * 0.3F).rotateX(angle * Mth.TWO_PI);
		RenderSystem.enableBlend();
		// Blending lets alpha fade the sun, and with depth writes off the faded quad hides nothing
		// drawn after it.
		RenderSystem.depthMask(false);
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		RenderSystem.setShaderTexture(0, SUN);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		// A 60 by 60 square lying 100 units out along the rotated up axis, with texture corners
		// matched to its corners.
		buffer.addVertex(sun, -30.0F, 100.0F, -30.0F).setUv(0.0F, 0.0F);
		buffer.addVertex(sun, 30.0F, 100.0F, -30.0F).setUv(1.0F, 0.0F);
		buffer.addVertex(sun, 30.0F, 100.0F, 30.0F).setUv(1.0F, 1.0F);
		buffer.addVertex(sun, -30.0F, 100.0F, 30.0F).setUv(0.0F, 1.0F);
		BufferUploader.drawWithShader(buffer.buildOrThrow());
		// Colour, depth writes and blending go back to their defaults, so later drawing is neither
		// faded nor left blended.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.depthMask(true);
		RenderSystem.disableBlend();
	}
}
