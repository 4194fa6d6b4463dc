package dev.qualeza.mindworks.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** A photograph being looked at: the picture, fading in. */
public final class PhotoScreen extends Screen {
	private static final int FADE_IN = 10;
	private static final float HEIGHT_SHARE = 0.7F;
	private static final int BORDER = 8;

	/** How long a new draw takes to fade in over the old one, in milliseconds. */
	private static final long FADE_MS = 1000L;
	/** Two re-draw slots, so the new draw fades in over the old one instead of cutting over. */
	private static final net.minecraft.resources.ResourceLocation[] REDRAWN = {
			MindworksCore.id("photo/redrawn_0"),
			MindworksCore.id("photo/redrawn_1")
	};

	private final net.minecraft.resources.ResourceLocation picture;
	private final Component caption;
	private final PhotoLooking looking;
	/** The photo's scene, redrawn live as the mind degrades, or {@code null}. */
	private final byte @Nullable [] scene;

	/** The current redraw's texture slot ({@code -1} before the first draw). */
	private int newest = -1;
	/** Whether the newest draw is still fading in over the older one. */
	private boolean fading;
	private long drawnAt;
	/** The picture's real size once drawn (the scene is not 96x80 any more). */
	private int pictureW = 96;
	private int pictureH = 80;
	private boolean redrawFailed;
	private int age;

	public PhotoScreen(ItemStack photo, net.minecraft.resources.ResourceLocation picture) {
		super(photo.getHoverName());
		this.picture = picture;
		this.caption = photo.getHoverName();
		this.scene = dev.qualeza.mindworks.anchor.Comfort.photoScene(photo);
		var player = net.minecraft.client.Minecraft.getInstance().player;
		// The kind is 10 for a photograph Comfort calls a photo. It is 12 for a scene showing the
		// viewing player's pet, and -1 otherwise, so nothing is sent.
		this.looking = new PhotoLooking(dev.qualeza.mindworks.anchor.Comfort.isPhoto(photo) ? 10
				: scene != null && player != null
						&& dev.qualeza.mindworks.client.scene.SceneRenderer.showsPetOf(scene, player.getUUID())
				? 12 : -1);
	}

	/**
	 * Redraws the photo's scene into the next {@link #REDRAWN} slot, as often as
	 * {@link PhotoTextures#redrawMillis()} allows; {@link #removed()} frees the textures.
	 */
	private void redraw() {
		long now = Util.getMillis();
		// The first draw happens at once, since newest is still -1. Later ones wait
		// redrawMillis(), and a Long.MAX_VALUE from it means the first draw is the only one.
		if (scene == null || redrawFailed || newest >= 0 && now - drawnAt < PhotoTextures.redrawMillis()) {
			return;
		}
		try {
			com.mojang.blaze3d.platform.NativeImage rendered = dev.qualeza.mindworks.client.scene.SceneRenderer
					.render(scene, 640, 480, true);
			if (rendered == null) {
				// Keep the printed picture; there is no point retrying.
				redrawFailed = true;
				return;
			}
			PhotoTextures.applyLook(rendered);
			// Slots alternate 0, 1, 0, ...; the first draw always takes slot 0.
			int next = newest < 0 ? 0 : 1 - newest;
			minecraft.getTextureManager().register(REDRAWN[next],
					new net.minecraft.client.renderer.texture.DynamicTexture(rendered));
			// The first draw has no older picture under it, so it does not fade.
			fading = newest >= 0;
			newest = next;
			drawnAt = now;
			// Set only after the new texture is registered, so blit sizes match the texture it
			// reads.
			pictureW = 640;
			pictureH = 480;
		} catch (java.io.IOException | RuntimeException exception) {
			// Rendering must not throw; fall back to the printed picture.
			org.slf4j.LoggerFactory.getLogger("mindworks/photo").warn(
					"could not redraw a printed photo: {}", exception.toString());
			redrawFailed = true;
		}
	}

	@Override
	public void removed() {
		// Nothing is registered before the first draw.
		if (newest >= 0) {
			minecraft.getTextureManager().release(REDRAWN[0]);
			minecraft.getTextureManager().release(REDRAWN[1]);
		}
	}

	@Override
	public boolean isPauseScreen() {
		// A photograph in someone's hand does not freeze the world.
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// No vanilla background; render() draws its own dimming.
	}

	@Override
	public void tick() {
		age += 1;
		looking.tick();
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// Redraw the scene when it is due.
		redraw();
		// Fades in over FADE_IN ticks, smoothed by the partial tick. At age 5 with delta 0, alpha
		// is 0.5 and the dimming alpha byte is 0x60.
		float alpha = Mth.clamp((age + delta) / FADE_IN, 0f, 1f);
		context.fill(0, 0, width, height, (int) (alpha * 0xC0) << 24);

		int h = (int) (height * HEIGHT_SHARE);
		// Keeps the picture's aspect. On a 480-high screen, h is 336 and a 96x80 print gives w
		// 403. If that is wider than the screen less 40, the width is capped and h follows.
		int w = h * pictureW / pictureH;
		if (w > width - 40) {
			w = width - 40;
			h = w * pictureH / pictureW;
		}
		int x = (width - w) / 2;
		// Raised by BORDER because the paper runs 16 pixels further below, for the caption.
		int y = (height - h) / 2 - BORDER;

		// A pale border, like the paper it is.
		context.fill(x - BORDER, y - BORDER, x + w + BORDER, y + h + BORDER + 16,
				((int) (alpha * 0xFF)) << 24 | 0xECE8DE);
		RenderSystem.enableBlend();

		if (newest < 0) {
			drawPicture(context, picture, x, y, w, h, alpha);
		} else {
			// Over runs 0 to 1 across FADE_MS. Until it reaches 1, the older slot is drawn
			// underneath.
			float over = fading ? Mth.clamp(
					(Util.getMillis() - drawnAt) / (float) FADE_MS, 0f, 1f) : 1f;
			if (over < 1f) {
				drawPicture(context, REDRAWN[1 - newest], x, y, w, h, alpha);
			}
			drawPicture(context, REDRAWN[newest], x, y, w, h, alpha * over);
		}
		// Resets the tint so later drawing is not faded.
		context.setColor(1f, 1f, 1f, 1f);
		RenderSystem.disableBlend();

		context.drawString(font, caption, (width - font.width(caption)) / 2,
				y + h + 6, ((int) (Math.max(alpha, 0.05f) * 0xFF)) << 24 | 0x404040, false);
	}

	private void drawPicture(GuiGraphics context, net.minecraft.resources.ResourceLocation id,
			int x, int y, int w, int h, float alpha) {
		context.setColor(1f, 1f, 1f, alpha);
		context.blit(id, x, y, w, h, 0f, 0f, pictureW, pictureH, pictureW, pictureH);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Any key or click closes the photograph.
		onClose();
		return true;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		onClose();
		return true;
	}
}
