package dev.qualeza.mindworks.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.anchor.Comfort;
import dev.qualeza.mindworks.net.PhotoPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Items;

/**
 * The photo camera: shift-right-click an owned pet while holding paper to take its
 * photo. Only named pets photograph. Taking the photo sends it to the server.
 */
public final class PhotoCamera {
	private PhotoCamera() {
	}

	/** Keeps the capture ahead of any other mod's reaction to the same click. */
	private static final ResourceLocation EARLY = MindworksCore.id("photo");

	/** The proportions of a developed photo. */
	public static final int WIDTH = 96;
	public static final int HEIGHT = 80;

	/** How much of the frame survives the crop, so only the subject is kept. */
	private static final float CROP = 0.6f;

	/** White-out frames played as the photo is taken. */
	private static final int FLASH_TICKS = 8;

	/** Which pet is posing, if one is; consumed when the screenshot is taken. */
	private static int pending = -1;
	private static int flash;

	static void init() {
		// Keep the photo ahead of any other mod reacting to the same click.
		UseEntityCallback.EVENT.addPhaseOrdering(EARLY, Event.DEFAULT_PHASE);
		UseEntityCallback.EVENT.register(EARLY, (player, level, hand, entity, hitResult) -> {
			// Note the subject only. Taking the picture waits until the screen has been
			// composed, so the photo shows the frame the player aimed on.
			// Only the main hand may draw: a click from both hands (or the off hand
			// alone with empty main hand) must take exactly one picture.
			if (level.isClientSide() && hand == InteractionHand.MAIN_HAND
					&& hitResult != null && player.isShiftKeyDown()
					&& entity instanceof TamableAnimal pet
					&& pet.isTame() && pet.isOwnedBy(player) && pet.hasCustomName()
					&& player.getMainHandItem().is(Items.PAPER)
					&& !Comfort.isPhoto(player.getMainHandItem())) {
				// A newer click replaces a subject not yet captured.
				pending = pet.getId();
			}
			// Always PASS: the click goes on to vanilla and other handlers; this only notes the
			// subject.
			return InteractionResult.PASS;
		});

		HudRenderCallback.EVENT.register(PhotoCamera::renderFlash);
	}

	/**
	 * Takes the photo of {@link #pending}, cropped and downscaled from the real screen
	 * too, so the player sees exactly the area they pointed at. Called once the
	 * frame is composed.
	 */
	public static void capture() {
		if (pending < 0) {
			return;
		}
		int entityId = pending;
		// Cleared before capturing, so a failing screenshot is not retried every frame.
		pending = -1;
		Minecraft client = Minecraft.getInstance();
		try (NativeImage screen = Screenshot.takeScreenshot(client.getMainRenderTarget());
				NativeImage photo = new NativeImage(WIDTH, HEIGHT, false)) {
			// The crop is sized from the height at the photo's 96:80 ratio. For 1920×1080: cropH
			// 648, cropW 777, x0 571, y0 216, and each output pixel averages an 8×8 block.
			int cropH = (int) (screen.getHeight() * CROP);
			int cropW = cropH * WIDTH / HEIGHT;
			int x0 = (screen.getWidth() - cropW) / 2;
			int y0 = (screen.getHeight() - cropH) / 2;
			// Average each output pixel rather than sampling one: downscaling by skipping
			// pixels throws detail away at random and makes the developed photo shimmer.
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					photo.setPixelRGBA(x, y, average(screen, x0 + x * cropW / WIDTH, y0 + y * cropH / HEIGHT,
							Math.max(1, cropW / WIDTH), Math.max(1, cropH / HEIGHT)));
				}
			}
			byte[] png = photo.asByteArray();
			// The same 48 KiB cap the gallery's print applies; the flash below only fires once the
			// photo is sent.
			if (png.length > 48 * 1024) {
				return; // Cannot fit the card; send nothing rather than a broken item.
			}
			ClientPlayNetworking.send(new PhotoPayload(entityId, png));
			flash = FLASH_TICKS;
		} catch (java.io.IOException e) {
			org.slf4j.LoggerFactory.getLogger("mindworks/photo")
					.warn("could not take the photo: {}", e.toString());
		}
	}

	/** The mean colour of a block of pixels, clamped to the image. */
	static int average(NativeImage image, int x0, int y0, int w, int h) {
		long r = 0;
		long g = 0;
		long b = 0;
		int n = 0;
		for (int y = Math.max(y0, 0); y < Math.min(y0 + h, image.getHeight()); y++) {
			for (int x = Math.max(x0, 0); x < Math.min(x0 + w, image.getWidth()); x++) {
				int c = image.getPixelRGBA(x, y);
				// Channels are unpacked and repacked in the image's own order, red in the lowest
				// byte, so the colour round-trips; alpha is forced opaque.
				r += c & 0xff;
				g += (c >> 8) & 0xff;
				b += (c >> 16) & 0xff;
				n++;
			}
		}
		// A block wholly outside the image averages to opaque black instead of dividing by zero.
		n = Math.max(n, 1);
		return 0xff000000 | (int) (b / n) << 16 | (int) (g / n) << 8 | (int) (r / n);
	}

	private static void renderFlash(GuiGraphics context, DeltaTracker counter) {
		if (flash <= 0) {
			return;
		}
		// Subtracting the partial tick eases the fade between ticks; alpha peaks at 200 of 255, so
		// the white-out never fully hides the screen.
		float alpha = Mth.clamp((flash - counter.getGameTimeDeltaPartialTick(false)) / FLASH_TICKS, 0f, 1f);
		Minecraft client = Minecraft.getInstance();
		context.fill(0, 0, client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(),
				(int) (alpha * 200) << 24 | 0xffffff);
	}

	/** Called by the client, to ease the flash out after the shutter. */
	static void tick(Minecraft client) {
		if (flash > 0) {
			flash--;
		}
	}

	/** Flashes the white-out, for when a photo is taken by any means. */
	static void flash() {
		flash = FLASH_TICKS;
	}
}
