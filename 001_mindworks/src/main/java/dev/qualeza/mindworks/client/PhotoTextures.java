package dev.qualeza.mindworks.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.qualeza.mindworks.MindworksCore;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Draws photographs: the paper the thing actually is, and the little picture on it.
 *
 * <p>The picture arrives as PNG bytes inside the item; the client decodes them, caches the
 * texture, and frees it again when the player leaves.
 */
public final class PhotoTextures {
	/** The thumbnail rectangle over an inventory slot. */
	private static final int SLOT_X = 2, SLOT_Y = 2, SLOT_W = 12, SLOT_H = 10;
	/** The paper margin around the tooltip's picture, in gui pixels. */
	private static final int TOOLTIP_BORDER = 3;

	private static final int STEPS = 10;
	/**
	 * Keyed by a hash of the PNG bytes, so identical prints share one texture.
	 */
	private static final Map<Integer, Shown> TEXTURES = new HashMap<>();
	/** What is on screen: its texture, and how far the degradation had gone when it was drawn. */
	private record Shown(net.minecraft.resources.ResourceLocation id, int look) {}
	/** Marks a print whose bytes do not decode; never registered as a texture. */
	private static final net.minecraft.resources.ResourceLocation BROKEN =
			MindworksCore.id("photo/broken");
	private static final net.minecraft.resources.ResourceLocation PAPER =
			MindworksCore.id("textures/photo/paper.png");
	/**
	 * A scene photograph drawn live rather than read from bytes.
	 * {@code state} is {@link #state()} at the redraw, so an unchanged state means an
	 * unchanged picture.
	 */
	private record Remembered(net.minecraft.resources.ResourceLocation id, long drawn, int state) {}

	/**
	 * The item tooltip's picture: the print's PNG plus the scene it was taken of, when it was
	 * taken of one.
	 */
	public record Picture(byte[] png, byte @org.jetbrains.annotations.Nullable [] scene)
			implements net.minecraft.world.inventory.tooltip.TooltipComponent {}
	private static final Map<Integer, Remembered> REMEMBERED = new HashMap<>();
	/**
	 * At most this long, in ticks, before a remembered photograph is redrawn even if the
	 * state has not changed.
	 */
	private static final int REDRAW_TICKS = 3600;
	/** Remembered photographs are rendered at this multiple of the 96x80 print. */
	private static final int REMEMBERED_SCALE = 5;
	/**
	 * How long the state (and the world) has to stay the same before any photograph may be
	 * drawn again, in ticks.
	 */
	private static final int SETTLE_TICKS = 100;

	private static long ticks;
	private static int lastState = -1;
	private static long stateSince;
	private static @org.jetbrains.annotations.Nullable Object lastWorld;

	private PhotoTextures() {
	}

	static void init() {
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
				.register((handler, client) -> client.execute(PhotoTextures::clear));
		net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback.EVENT.register(data -> {
			if (data instanceof Picture picture) {
				return new Tooltip(picture.png(), picture.scene());
			}
			// Other tooltip data is left to other callbacks.
			return null;
		});
		// Remembered photographs are redrawn from the end of each client tick.
		net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
				.register(PhotoTextures::tick);
	}

	private static void tick(net.minecraft.client.Minecraft client) {
		ticks += 1;
		if (client.player == null || client.level == null) {
			return;
		}
		// Wait for the state to settle before redrawing anything.
		int state = state();
		// A new world restarts the settle wait just as a new state does.
		if (state != lastState || client.level != lastWorld) {
			lastState = state;
			lastWorld = client.level;
			stateSince = ticks;
		}
		// 100 ticks is five seconds of a steady state.
		if (ticks - stateSince < SETTLE_TICKS) {
			return;
		}
		var inventory = client.player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot += 1) {
			// At most one redraw per tick.
			byte[] scene = dev.qualeza.mindworks.anchor.Comfort.photoScene(inventory.getItem(slot));
			if (scene == null) {
				continue;
			}
			int key = java.util.Arrays.hashCode(scene);
			Remembered old = REMEMBERED.get(key);
			// 3600 ticks is three minutes. A changed state forces a redraw sooner, but only once
			// the state has settled.
			if (old != null && ticks - old.drawn() < REDRAW_TICKS && old.state() == state) {
				// Seen recently enough and the mind has not moved since; keep it.
				continue;
			}
			net.minecraft.resources.ResourceLocation id = MindworksCore.id(
					"photo/remembered/" + Integer.toHexString(key));
			try {
				com.mojang.blaze3d.platform.NativeImage rendered =
						dev.qualeza.mindworks.client.scene.SceneRenderer.render(
								scene, 96 * REMEMBERED_SCALE, 80 * REMEMBERED_SCALE, true);
				if (rendered != null) {
					// The remembered picture takes the mind's look too.
					applyLook(rendered);
					client.getTextureManager().register(id,
							new net.minecraft.client.renderer.texture.DynamicTexture(rendered));
				}
			} catch (java.io.IOException | RuntimeException exception) {
				// Recorded below anyway, so the scene is not retried every tick.
				org.slf4j.LoggerFactory.getLogger("mindworks/photo").warn(
						"could not redraw a photo: {}", exception.toString());
			}
			// Recorded whether or not a texture was registered. remembered() checks the texture
			// manager, so a failed draw shows the print instead. The return keeps this to one
			// redraw per tick.
			REMEMBERED.put(key, new Remembered(id, ticks, state));
			return;
		}
	}

	/** The mind's state, quantised, for keying remembered photographs. */
	private static int state() {
		// The severity is rounded to one of STEPS steps.
		int seen = Math.round(ClientMindState.maxSeverity() * STEPS);
		// The two parts of the look: greyer and dimmer, one slot each.
		int grey = Math.round(MindShader.desaturation() * STEPS);
		int dim = Math.round(MindShader.fade() * STEPS);
		// Three parts in base STEPS + 1, then one bit for clarity. With each part in 0..10 the
		// packing is unique. Seen 3, grey 2 and dim 1, while clear, gives ((3*11+2)*11+1)*2+1 =
		// 773.
		return ((seen * (STEPS + 1) + grey) * (STEPS + 1) + dim) * 2
				+ (Clarity.isClear() ? 1 : 0);
	}

	private static net.minecraft.resources.@org.jetbrains.annotations.Nullable ResourceLocation remembered(
			byte @org.jetbrains.annotations.Nullable [] scene) {
		// Null when the scene was never drawn, when its draw produced no texture, or once clear()
		// has released it.
		Remembered remembered = scene == null ? null : REMEMBERED.get(java.util.Arrays.hashCode(scene));
		return remembered != null && net.minecraft.client.Minecraft.getInstance().getTextureManager()
				.getTexture(remembered.id(), null) != null ? remembered.id() : null;
	}

	private static void clear() {
		// BROKEN is never registered, so it is not released.
		TEXTURES.values().stream().map(Shown::id).filter(id -> id != BROKEN)
				.forEach(net.minecraft.client.Minecraft.getInstance().getTextureManager()::release);
		TEXTURES.clear();
		REMEMBERED.values().forEach(r -> net.minecraft.client.Minecraft.getInstance()
				.getTextureManager().release(r.id()));
		REMEMBERED.clear();
	}

	/**
	 * Registers one photo's bytes as a texture, with the mind's current look, and returns its
	 * id, or {@link #BROKEN} if the bytes do not decode.
	 */
	private static net.minecraft.resources.ResourceLocation texture(byte[] png) {
		int key = java.util.Arrays.hashCode(png);
		// Cached per look, so a print is decoded again when the mind's look changes.
		int grey = Math.round(MindShader.desaturation() * STEPS);
		int dim = Math.round(MindShader.fade() * STEPS);
		// For example, grey 4 and dim 7 give look 51. The value is unique for parts in 0..10.
		int look = grey * (STEPS + 1) + dim;
		Shown shown = TEXTURES.get(key);
		// A broken print is not something a deeper haze can fix; there is nothing to degrade.
		if (shown != null && (shown.look() == look || shown.id() == BROKEN)) {
			return shown.id();
		}
		// The same id for every look, so registering again replaces the older texture.
		net.minecraft.resources.ResourceLocation id = MindworksCore.id("photo/" + Integer.toHexString(key));
		try {
			com.mojang.blaze3d.platform.NativeImage image =
					com.mojang.blaze3d.platform.NativeImage.read(png);
			look(image, grey / (float) STEPS, dim / (float) STEPS);
			net.minecraft.client.Minecraft.getInstance().getTextureManager().register(id,
					new net.minecraft.client.renderer.texture.DynamicTexture(image));
		} catch (java.io.IOException exception) {
			id = BROKEN;
		}
		TEXTURES.put(key, new Shown(id, look));
		return id;
	}

	/**
	 * How often a photograph showing a live scene should be redrawn: never, in the clear,
	 * since nothing changes; a long while when only a little is wrong; every few seconds when
	 * the world has come apart.
	 */
	public static long redrawMillis() {
		float severity = ClientMindState.maxSeverity();
		if (Clarity.isClear() || severity < 0.1f) {
			// Long.MAX_VALUE makes an open PhotoScreen keep its first draw.
			return Long.MAX_VALUE;
		}
		// At 0.1: about every ten seconds. At 1.0: about every three.
		return Math.round(Mth.clampedMap(severity, 0.1f, 1f, 10000f, 3000f));
	}

	/**
	 * Applies the mind's current look to a rendered picture, quantised to the same steps as
	 * the printed photographs.
	 */
	public static void applyLook(com.mojang.blaze3d.platform.NativeImage image) {
		look(image,
				Math.round(MindShader.desaturation() * STEPS)
						/ (float) STEPS,
				Math.round(MindShader.fade() * STEPS)
						/ (float) STEPS);
	}

	private static void look(com.mojang.blaze3d.platform.NativeImage image, float grey, float dim) {
		// With no look at all the pixels are left as they are.
		if (grey <= 0f && dim <= 0f) {
			return;
		}
		// The pale colour a faded picture drifts towards.
		float[] residue = {0.78f, 0.77f, 0.74f};
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Channel i sits in byte i, red lowest. The alpha in the top byte is carried over
				// unchanged.
				int c = image.getPixelRGBA(x, y);
				float[] rgb = {
						(c & 0xFF) / 255f,
						(c >> 8 & 0xFF) / 255f,
						(c >> 16 & 0xFF) / 255f
				};
				// Standard BT.601 luma weights.
				float luma = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
				int out = c & 0xFF000000;
				for (int i = 0; i < 3; i++) {
					// Grey first, then at most halfway towards the residue.
					float v = Mth.lerp(grey, rgb[i], luma);
					// A red of 1.0 with luma 0.5, grey 1 and dim 1 becomes 0.5, then 0.64, then
					// 163.
					v = Mth.lerp(dim * 0.5f, v, residue[i]);
					out |= Mth.clamp(Math.round(v * 255f), 0, 255) << (8 * i);
				}
				image.setPixelRGBA(x, y, out);
			}
		}
	}

	/** The texture a photograph shows, or {@code null} when there is nothing to show. */
	public static net.minecraft.resources.@org.jetbrains.annotations.Nullable ResourceLocation textureOf(
			ItemStack stack) {
		// A photograph of a scene is drawn from that scene rather than from its print (see
		// remembered()): the picture changes as the mind does. The print remains only as a
		// fallback until the scene has been drawn.
		net.minecraft.resources.ResourceLocation remembered =
				remembered(dev.qualeza.mindworks.anchor.Comfort.photoScene(stack));
		if (remembered != null) {
			return remembered;
		}
		byte[] png = dev.qualeza.mindworks.anchor.Comfort.photoImage(stack);
		net.minecraft.resources.ResourceLocation id = png == null ? null : texture(png);
		// Callers get null rather than the unregistered BROKEN id.
		return id == BROKEN ? null : id;
	}

	/**
	 * Paints the photograph -- paper and picture -- as the held item.
	 *
	 * @return whether anything was drawn; {@code false} lets the model draw its own.
	 */
	public static boolean drawHeld(
			com.mojang.blaze3d.vertex.PoseStack matrices,
			net.minecraft.client.renderer.MultiBufferSource vertexConsumers,
			int light,
			ItemStack stack) {
		net.minecraft.resources.ResourceLocation id = textureOf(stack);
		if (id == null) {
			return false;
		}
		// Turn the card around, shrink it, centre it, and map its 128 units onto one.
		matrices.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180));
		matrices.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(180));
		matrices.scale(0.38f, 0.38f, 0.38f);
		matrices.translate(-0.5f, -0.5f, 0f);
		matrices.scale(1f / 128, 1f / 128, 1f / 128);
		drawPrint(matrices, vertexConsumers, light, id);
		return true;
	}

	/**
	 * Paints the photograph -- paper and picture -- in a frame.
	 *
	 * @return whether anything was drawn.
	 */
	public static boolean drawFramed(
			com.mojang.blaze3d.vertex.PoseStack matrices,
			net.minecraft.client.renderer.MultiBufferSource vertexConsumers,
			int light,
			ItemStack stack) {
		net.minecraft.resources.ResourceLocation id = textureOf(stack);
		if (id == null) {
			return false;
		}
		// Twice the size, turned half a turn, the 128-unit card centred on the origin and
		// one unit off the frame's face.
		matrices.pushPose();
		matrices.scale(2f, 2f, 2f);
		matrices.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(180));
		matrices.scale(1f / 128, 1f / 128, 1f / 128);
		matrices.translate(-64f, -64f, -1f);
		drawPrint(matrices, vertexConsumers, light, id);
		matrices.popPose();
		return true;
	}

	/** Paper and picture, on a 128-unit square centred at 64. */
	private static void drawPrint(
			com.mojang.blaze3d.vertex.PoseStack matrices,
			net.minecraft.client.renderer.MultiBufferSource vertexConsumers,
			int light,
			net.minecraft.resources.ResourceLocation id) {
		var matrix = matrices.last().pose();
		float w = 118f;
		// 118 * 80 / 96 = 98.33, the print's 96x80 aspect.
		float h = w * 80f / 96f;
		// The paper is 98.33 + 5 + 18 = 121.33 high, so top is 3.33 and the paper is centred at
		// 64. The picture spans 5..123 across, leaving 5 each side.
		float top = 64 - (h + MARGIN + MARGIN_BELOW) / 2;

		// The paper, at z 0.
		var paper = vertexConsumers.getBuffer(
				net.minecraft.client.renderer.RenderType.text(PAPER));
		quad(paper, matrix, 0, top,
				128, top + h + MARGIN + MARGIN_BELOW, 0f, light);

		// The picture, half a unit in front of the paper so the two faces never fight for a
		// pixel.
		var picture = vertexConsumers.getBuffer(
				net.minecraft.client.renderer.RenderType.text(id));
		quad(picture, matrix, MARGIN, top + MARGIN,
				MARGIN + w, top + MARGIN + h,
				-0.5f, light);
	}

	private static final float MARGIN = 5f;
	private static final float MARGIN_BELOW = 18f;

	private static void quad(VertexConsumer consumer,
			org.joml.Matrix4f matrix, float left, float top, float right, float bottom, float depth, int light) {
		consumer.addVertex(matrix, left, bottom, depth).setColor(-1).setUv(0, 1).setLight(light);
		consumer.addVertex(matrix, right, bottom, depth).setColor(-1).setUv(1, 1).setLight(light);
		consumer.addVertex(matrix, right, top, depth).setColor(-1).setUv(1, 0).setLight(light);
		consumer.addVertex(matrix, left, top, depth).setColor(-1).setUv(0, 0).setLight(light);
	}

	/** Draws a photograph's picture over its slot in an inventory screen. */
	public static void drawInSlot(net.minecraft.client.gui.GuiGraphics context, ItemStack stack,
			int x, int y) {
		// The slot picture needs a print, even when a remembered scene exists.
		byte[] png = dev.qualeza.mindworks.anchor.Comfort.photoImage(stack);
		if (png == null) {
			return;
		}
		net.minecraft.resources.ResourceLocation id = textureOf(stack);
		if (id == null) {
			return;
		}
		context.pose().pushPose();
		// Above the item itself.
		context.pose().translate(0, 0, 200);
		// The texture size is given as 96x80, so the whole texture maps in whatever its pixel
		// size; a remembered scene is 480x400.
		context.blit(id, x + SLOT_X, y + SLOT_Y, SLOT_W, SLOT_H, 0, 0, 96, 80, 96, 80);
		context.pose().popPose();
	}

	/** The tooltip's picture: the remembered scene if there is one, else the print. */
	private record Tooltip(byte[] png, byte @org.jetbrains.annotations.Nullable [] scene)
			implements ClientTooltipComponent {
		@Override
		public int getHeight() {
			// The 96x80 picture in its paper margin, plus two pixels of spacing below.
			return 80 + 2 * TOOLTIP_BORDER + 2;
		}

		@Override
		public int getWidth(net.minecraft.client.gui.Font textRenderer) {
			return 96 + 2 * TOOLTIP_BORDER;
		}

		@Override
		public void renderImage(net.minecraft.client.gui.Font textRenderer, int x, int y,
				net.minecraft.client.gui.GuiGraphics context) {
			net.minecraft.resources.ResourceLocation id = remembered(scene);
			if (id == null) {
				// The print stands in until the scene is first drawn.
				id = texture(png);
			}
			if (id == BROKEN) {
				// Nothing to show for a print that does not decode.
				return;
			}
			// The paper behind the picture.
			context.fill(x, y, x + getWidth(textRenderer), y + 80 + 2 * TOOLTIP_BORDER, 0xFFECE8DE);
			context.blit(id, x + TOOLTIP_BORDER, y + TOOLTIP_BORDER,
					0f, 0f, 96, 80, 96, 80);
		}
	}
}
