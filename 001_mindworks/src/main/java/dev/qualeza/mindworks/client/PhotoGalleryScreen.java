package dev.qualeza.mindworks.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.qualeza.mindworks.client.scene.SceneRenderer;
import dev.qualeza.mindworks.net.PrintPayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Browses the photographs taken, newest first, a page of thumbnails at a time, with
 * previous/next page buttons. Each photo opens full-size with a back button.
 */
final class PhotoGalleryScreen extends Screen {

	private static final int COLUMNS = 4;
	private static final int ROWS = 3;
	private static final int THUMB_W = 96;
	private static final int THUMB_H = 72;
	private static final int GAP = 6;

	private final Screen parent;
	private final Path folder;
	private final List<Path> photos = new ArrayList<>();
	/** Registered photo textures by file; a null record means it failed to read. */
	private final Map<Path, ResourceLocation> textures = new HashMap<>();
	private int page;
	/** The photo being shown full-size; null on the grid. */
	private Path open;
	/** Whether to show the photograph itself rather than its redrawn scene. */
	private boolean asTaken;

	/** A redrawn scene and when we last re-rendered it. */
	private record Drawn(ResourceLocation id, long at) {}

	private static final long FADE_MS = 1000;
	private static final long KEEP_MS = 5000;

	/** Redrawn scenes by file, kept for {@link #KEEP_MS} so looking back is instant. */
	private final Map<Path, Drawn> remembered = new HashMap<>();
	/** Cheap little stills for the grid, separate from the full-size redraw. */
	private final Map<Path, ResourceLocation> thumbnails = new HashMap<>();
	/** The scene being faded out after a re-render, if any. */
	private ResourceLocation fadingOut;
	private long fadeStart;
	private int drawings;
	private boolean redrawFailed;
	/** Set when the open photo has a pet the player can look around. */
	@Nullable
	private PhotoLooking looking;

	PhotoGalleryScreen(Screen parent, Path folder) {
		super(Component.translatable("mindworks.gallery.title"));
		this.parent = parent;
		this.folder = folder;
	}

	@Override
	protected void init() {
		photos.clear();
		if (Files.isDirectory(folder)) {
			try (Stream<Path> files = Files.list(folder)) {
				// Newest first comes from descending file-name order, not from file times.
				files.filter(p -> p.getFileName().toString().endsWith(".png"))
						.sorted(Comparator.comparing(Path::getFileName).reversed())
						.forEach(photos::add);
			} catch (IOException e) {
				org.slf4j.LoggerFactory.getLogger("mindworks/camera")
						.warn("could not list {}: {}", folder, e.toString());
			}
		}
		// Ceiling division with at least one page: 0 photos gives 1, 13 photos give (13 + 11) / 12
		// = 2.
		int pages = Math.max(1, (photos.size() + COLUMNS * ROWS - 1) / (COLUMNS * ROWS));
		// Keeps page valid after a deletion shrinks the list.
		page = Math.min(page, pages - 1);

		int bottom = this.height - 28;
		if (open != null) {
			// The photo fills the screen, with arrows at its sides and a row of buttons below.
			int index = photos.indexOf(open);
			int h = pictureHeight();
			int w = h * CameraMode.WIDTH / CameraMode.HEIGHT;
			Button previous = this.addRenderableWidget(Button.builder(Component.literal("<"), b -> step(-1))
					.bounds((this.width - w) / 2 - 24, 30 + h / 2 - 10, 20, 20).build());
			Button following = this.addRenderableWidget(Button.builder(Component.literal(">"), b -> step(1))
					.bounds((this.width + w) / 2 + 4, 30 + h / 2 - 10, 20, 20).build());
			previous.active = index > 0;
			// indexOf gives -1 once the open file has left the list, which disables both arrows.
			following.active = index >= 0 && index < photos.size() - 1;
			// The buttons share one row, centred under the photo.
			List<Button> row = new ArrayList<>();
			row.add(Button.builder(Component.translatable("mindworks.gallery.delete"), b -> delete()).build());
			// The toggle stays offered while the photograph is shown, so the player can always
			// switch back.
			if (dev.qualeza.mindworks.client.Clarity.isClear() || asTaken) {
				Button view = Button.builder(Component.translatable(
						asTaken ? "mindworks.gallery.show_redrawn" : "mindworks.gallery.show_taken"),
						b -> {
							asTaken = !asTaken;
							rebuildWidgets();
						}).build();
				// Disabled when there is no scene file or the redraw has failed.
				view.active = Files.exists(CameraMode.scene(open))
						&& !redrawFailed;
				row.add(view);
			}
			Button print = Button.builder(Component.translatable("mindworks.gallery.print"),
					b -> print()).build();
			print.active = ClientPlayNetworking.canSend(PrintPayload.ID);
			row.add(print);
			row.add(Button.builder(Component.translatable("gui.back"), b -> show(null)).build());
			// Each button is 75 wide with a 2-pixel gap: four buttons span 4 × 77 − 2 = 306,
			// starting at width / 2 − 153.
			int x = this.width / 2 - (row.size() * 77 - 2) / 2;
			for (Button button : row) {
				button.setSize(75, 20);
				button.setPosition(x, bottom);
				this.addRenderableWidget(button);
				x += 77;
			}
			return;
		}

		Button prev = this.addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1))
				.bounds(this.width / 2 - 154, bottom, 20, 20).build());
		Button next = this.addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1))
				.bounds(this.width / 2 + 134, bottom, 20, 20).build());
		prev.active = page > 0;
		next.active = page < pages - 1;
		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
				.bounds(this.width / 2 - 100, bottom, 200, 20).build());
		// The album shares its tabs with the songs screen.
		SongsScreen.tabs(this.width, true).forEach(tab -> addRenderableWidget(tab));

		int gridW = COLUMNS * (THUMB_W + GAP) - GAP;
		int x0 = (this.width - gridW) / 2;
		int y0 = 32;
		int first = page * COLUMNS * ROWS;
		for (int i = first; i < Math.min(photos.size(), first + COLUMNS * ROWS); i++) {
			Path photo = photos.get(i);
			int slot = i - first;
			int x = x0 + (slot % COLUMNS) * (THUMB_W + GAP);
			int y = y0 + (slot / COLUMNS) * (THUMB_H + GAP);
			this.addRenderableWidget(new net.minecraft.client.gui.components.Button(x, y, THUMB_W, THUMB_H,
					Component.empty(), b -> show(photo), narration -> narration.get()) {
				@Override
				protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
					drawThumbnail(context, photo, this.getX(), this.getY(), this.getWidth(), this.getHeight());
					if (this.isHovered()) {
						context.renderOutline(this.getX() - 1, this.getY() - 1, this.getWidth() + 2, this.getHeight() + 2, 0xffffffff);
					}
				}
			});
		}
	}

	/** The size of the open photo, capped by the free space around it. */
	private int pictureHeight() {
		// A 4:3 picture within an 80-pixel margin. For an 854×480 screen: min(400, 774 × 480 / 640
		// = 580) = 400 high, 533 wide.
		return Math.min(this.height - 80, (this.width - 80) * CameraMode.HEIGHT / CameraMode.WIDTH);
	}

	private void step(int by) {
		int index = photos.indexOf(open) + by;
		if (index >= 0 && index < photos.size()) {
			// The grid page follows the photo, so going back lands on the page that holds it.
			page = index / (COLUMNS * ROWS);
			show(photos.get(index));
		}
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// GLFW key codes: 263 is left, 262 is right. Arrow keys are always consumed here, even
		// when there is nowhere to go.
		if (keyCode != 263 && keyCode != 262) {
			return super.keyPressed(keyCode, scanCode, modifiers);
		}
		int by = keyCode == 263 ? -1 : 1;
		if (open != null) {
			step(by);
		} else {
			int pages = Math.max(1, (photos.size() + COLUMNS * ROWS - 1) / (COLUMNS * ROWS));
			if (page + by >= 0 && page + by < pages) {
				turn(by);
			}
		}
		return true;
	}

	private void turn(int by) {
		page += by;
		this.rebuildWidgets();
	}

	private void show(Path photo) {
		open = photo;
		asTaken = false;
		redrawFailed = false;
		dropFading();
		// Looking around is only set up when the scene shows a pet of this player.
		this.looking = photo != null && this.minecraft.player != null
				&& dev.qualeza.mindworks.client.scene.SceneRenderer.showsPetOf(
						CameraMode.scene(photo),
						this.minecraft.player.getUUID())
				? new PhotoLooking(12) : null;
		Drawn drawn = photo == null ? null : remembered.get(photo);
		// A render older than KEEP_MS (5000 ms) is released on reopening, so coming back later
		// redraws fresh; sooner, it is reused at once.
		if (drawn != null && Util.getMillis() - drawn.at() >= KEEP_MS) {
			this.minecraft.getTextureManager().release(remembered.remove(photo).id());
		}
		this.rebuildWidgets();
	}

	/** Sends the open photo to the server to print. */
	private void print() {
		try (InputStream in = Files.newInputStream(open);
				NativeImage image = NativeImage.read(in)) {
			// Downscale now so it fits a network packet; the server keeps this size.
			try (NativeImage small = new NativeImage(PhotoCamera.WIDTH, PhotoCamera.HEIGHT, false)) {
				// Crop a centred band of full height at 96:80. For a 640×480 photo: cropW 576, x0
				// 32, and 6×6 cells.
				int cropW = image.getHeight() * PhotoCamera.WIDTH / PhotoCamera.HEIGHT;
				int x0 = (image.getWidth() - cropW) / 2;
				int cellW = Math.max(1, cropW / PhotoCamera.WIDTH);
				int cellH = Math.max(1, image.getHeight() / PhotoCamera.HEIGHT);
				for (int y = 0; y < PhotoCamera.HEIGHT; y++) {
					for (int x = 0; x < PhotoCamera.WIDTH; x++) {
						small.setPixelRGBA(x, y, PhotoCamera.average(image,
								x0 + x * cropW / PhotoCamera.WIDTH, y * image.getHeight() / PhotoCamera.HEIGHT,
								cellW, cellH));
					}
				}
				byte[] png = small.asByteArray();
				Path scene = CameraMode.scene(open);
				byte[] sceneBytes = Files.exists(scene) ? Files.readAllBytes(scene) : new byte[0];
				// Length-prefix the photo, then append the portrait (possibly empty).
				java.nio.ByteBuffer all = java.nio.ByteBuffer.allocate(4 + png.length + sceneBytes.length);
				all.putInt(png.length).put(png).put(sceneBytes);
				byte[] bytes = all.array();
				if (png.length > 48 * 1024
						|| bytes.length > 192 * 1024) {
					minecraft.player.displayClientMessage(
							net.minecraft.network.chat.Component.translatable("mindworks.camera.too_big"), true);
					return;
				}
				// Split into 30,000-byte payloads, each carrying its index and the total; the 192
				// KiB maximum needs 7 parts.
				int chunk = 30_000;
				int parts = (bytes.length + chunk - 1) / chunk;
				for (int part = 0; part < parts; part++) {
					int from = part * chunk;
					net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
							new dev.qualeza.mindworks.net.PrintPayload(part, parts,
									java.util.Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + chunk))));
				}
				this.onClose();
			}
		} catch (IOException e) {
			org.slf4j.LoggerFactory.getLogger("mindworks/camera")
					.warn("could not print {}: {}", open, e.toString());
		}
	}

	private void delete() {
		try {
			Files.deleteIfExists(open);
			// The photo's portrait (if any) goes with it.
			Files.deleteIfExists(CameraMode.scene(open));
		} catch (IOException e) {
			org.slf4j.LoggerFactory.getLogger("mindworks/camera")
					.warn("could not delete {}: {}", open, e.toString());
		}
		ResourceLocation id = textures.remove(open);
		if (id != null) {
			this.minecraft.getTextureManager().release(id);
		}
		Drawn drawn = remembered.remove(open);
		if (drawn != null) {
			this.minecraft.getTextureManager().release(drawn.id());
		}
		ResourceLocation thumbnail = thumbnails.remove(open);
		if (thumbnail != null) {
			this.minecraft.getTextureManager().release(thumbnail);
		}
		// show(null) rebuilds the widgets, and init() relists the folder without the deleted file.
		show(null); // Back to the grid, which no longer lists the photo.
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		super.render(context, mouseX, mouseY, delta);

		if (open != null) {
			context.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xffffff);
			int h = pictureHeight();
			int w = h * CameraMode.WIDTH / CameraMode.HEIGHT;
			// Unless the photograph itself is asked for, it is shown as the redrawn scene,
			// gently re-rendered as memory would.
			ResourceLocation picture = asTaken ? null : redrawn();
			if (picture != null) {
				long since = Util.getMillis() - fadeStart;
				// The old render stays fully drawn while the new one rises from 0 to full alpha
				// over FADE_MS (1000 ms).
				if (fadingOut != null && since < FADE_MS) {
					// Fade the old render and the new one against each other.
					drawPicture(context, fadingOut, w, h, 1f);
					drawPicture(context, picture, w, h, since / (float) FADE_MS);
				} else {
					// Once the fade is over, the old texture is released.
					dropFading();
					drawPicture(context, picture, w, h, 1f);
				}
			} else {
				draw(context, open, (this.width - w) / 2, 30, w, h);
			}
			return;
		}

		if (photos.isEmpty()) {
			context.drawCenteredString(this.font, Component.translatable("mindworks.gallery.empty"),
					this.width / 2, this.height / 2 - 4, 0xa0a0a0);
		}
	}

	/** Ticks the looked-at scene while a photo is open; otherwise draws the grid's thumbnails. */
	public void tick() {
		if (open != null) {
			if (looking != null) {
				looking.tick();
			}
			return;
		}
		// Draw one thumbnail per tick, so the grid fills in without a frame stutter.
		int first = page * COLUMNS * ROWS;
		for (int i = first; i < Math.min(photos.size(), first + COLUMNS * ROWS); i++) {
			Path photo = photos.get(i);
			Path scene = CameraMode.scene(photo);
			// A key with a null value marks a failed render; containsKey keeps it from being
			// retried.
			if (!thumbnails.containsKey(photo) && Files.exists(scene)) {
				ResourceLocation id = null;
				try {
					com.mojang.blaze3d.platform.NativeImage image =
							dev.qualeza.mindworks.client.scene.SceneRenderer.render(scene, THUMB_W * 2, THUMB_H * 2, true);
					if (image != null) {
						dev.qualeza.mindworks.client.PhotoTextures.applyLook(image);
						id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
								"mindworks", "gallery/thumbnail_" + drawings++);
						this.minecraft.getTextureManager().register(id,
								new net.minecraft.client.renderer.texture.DynamicTexture(image));
					}
				} catch (IOException | RuntimeException e) {
					org.slf4j.LoggerFactory.getLogger("mindworks/camera")
							.warn("could not redraw {}: {}", scene, e.toString());
				}
				thumbnails.put(photo, id);
				return; // one per tick
			}
		}
	}

	/** A grid tile: the redrawn still, a plain card while it is drawn, or the photo itself when there is no still. */
	private void drawThumbnail(GuiGraphics context, Path photo, int x, int y, int w, int h) {
		if (!Files.exists(CameraMode.scene(photo))) {
			draw(context, photo, x, y, w, h);
			return;
		}
		if (!thumbnails.containsKey(photo)) {
			context.fill(x, y, x + w, y + h, 0xff202020);
			return;
		}
		ResourceLocation id = thumbnails.get(photo);
		if (id == null) {
			draw(context, photo, x, y, w, h);
			return;
		}
		context.blit(id, x, y, w, h, 0, 0, THUMB_W * 2, THUMB_H * 2, THUMB_W * 2, THUMB_H * 2);
	}

	private void draw(GuiGraphics context, Path photo, int x, int y, int w, int h) {
		ResourceLocation id = texture(photo);
		if (id == null) {
			context.fill(x, y, x + w, y + h, 0xff202020);
			return;
		}
		// Photo textures are taken as 640×480, and the whole image is scaled into the given box.
		context.blit(id, x, y, w, h, 0, 0, CameraMode.WIDTH, CameraMode.HEIGHT, CameraMode.WIDTH, CameraMode.HEIGHT);
	}

	private void drawPicture(GuiGraphics context, ResourceLocation picture, int w, int h, float alpha) {
		RenderSystem.enableBlend();
		// The colour multiplies the blit's alpha; it is reset afterwards so later drawing is not
		// tinted.
		context.setColor(1f, 1f, 1f, alpha);
		context.blit(picture, (this.width - w) / 2, 30, w, h, 0, 0, CameraMode.WIDTH, CameraMode.HEIGHT, CameraMode.WIDTH, CameraMode.HEIGHT);
		context.setColor(1f, 1f, 1f, 1f);
		RenderSystem.disableBlend();
	}

	/** The open photo's redrawn scene, re-rendering it as time reaches the next memory. */
	@Nullable
	private ResourceLocation redrawn() {
		Drawn drawn = remembered.get(open);
		long now = Util.getMillis();
		// Re-render when there is no render yet or the last is older than the redraw interval;
		// once redrawFailed is set, nothing is retried until show() clears it.
		if (!redrawFailed && (drawn == null || now - drawn.at() >= PhotoTextures.redrawMillis())) {
			Path scene = CameraMode.scene(open);
			if (!Files.exists(scene)) {
				// A photo without a scene has nothing to redraw; say nothing rather than guess.
				redrawFailed = true;
				return null;
			}
			try {
				NativeImage image = SceneRenderer.render(scene, CameraMode.WIDTH, CameraMode.HEIGHT, true);
				if (image == null) {
					redrawFailed = true;
					return null;
				}
				PhotoTextures.applyLook(image);
				ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mindworks", "gallery/remembered_" + drawings++);
				this.minecraft.getTextureManager().register(id, new DynamicTexture(image));
				// Hold on to the old one while the two cross-fade, then let it go.
				if (drawn != null) {
					dropFading();
					fadingOut = drawn.id();
					fadeStart = now;
				}
				remembered.put(open, new Drawn(id, now));
				return id;
			} catch (IOException | RuntimeException e) {
				// Log it so a failure says what was being rendered.
				org.slf4j.LoggerFactory.getLogger("mindworks/camera")
						.warn("could not redraw {}: {}", scene, e.toString());
				redrawFailed = true;
				// After a failed redraw, keep showing the last good render, if any.
				return drawn == null ? null : drawn.id();
			}
		}
		return drawn == null ? null : drawn.id();
	}

	private void dropFading() {
		if (fadingOut != null) {
			this.minecraft.getTextureManager().release(fadingOut);
			fadingOut = null;
		}
	}

	/** Registers a photo's texture on first use, with a null record if it will not read. */
	private ResourceLocation texture(Path photo) {
		// A null entry is returned as is, so an unreadable photo is not reread every frame.
		if (textures.containsKey(photo)) {
			return textures.get(photo);
		}
		ResourceLocation id = null;
		try (InputStream in = Files.newInputStream(photo)) {
			NativeImage image = NativeImage.read(in);
			id = ResourceLocation.fromNamespaceAndPath("mindworks", "gallery/" + Integer.toHexString(photo.getFileName().hashCode()));
			this.minecraft.getTextureManager().register(id, new DynamicTexture(image));
		} catch (IOException e) {
			org.slf4j.LoggerFactory.getLogger("mindworks/camera")
					.warn("could not read {}: {}", photo, e.toString());
		}
		textures.put(photo, id);
		return id;
	}

	@Override
	public void removed() {
		// Every registered texture is released when the screen goes; null entries mark failures
		// and hold no texture.
		textures.values().stream().filter(id -> id != null).forEach(this.minecraft.getTextureManager()::release);
		textures.clear();
		remembered.values().forEach(drawn -> this.minecraft.getTextureManager().release(drawn.id()));
		remembered.clear();
		thumbnails.values().stream().filter(id -> id != null).forEach(this.minecraft.getTextureManager()::release);
		thumbnails.clear();
		dropFading();
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened the gallery instead of closing all screens.
		this.minecraft.setScreen(parent);
	}
}
