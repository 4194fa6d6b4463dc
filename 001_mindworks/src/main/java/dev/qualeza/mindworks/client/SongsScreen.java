/*
 * Shows the kept songs as pages of two-column buttons, fourteen to a page, with page arrows, a
 * stop button and a done button. Each rebuild of the widgets recomputes the page count, clamps the
 * current page and snapshots the playing song into shown. Any action that changes what plays or
 * which page is open ends in rebuildWidgets, and tick rebuilds whenever SongPlayer's song no
 * longer matches the snapshot.
 */
package dev.qualeza.mindworks.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Lists the kept songs as pages of buttons; picking one plays it. Shares a tab
 * bar with the photo gallery.
 */
final class SongsScreen extends Screen {
	private static final int COLUMNS = 2;
	private static final int ROWS = 7;
	private static final int BUTTON_W = 150;
	private static final int GAP = 4;

	/** Screen returned to on close. */
	private final Screen parent;
	private int page;
	private String shown = "";

	SongsScreen(Screen parent) {
		super(Component.translatable("mindworks.songs.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		for (Button tab : tabs(width, false)) {
			addRenderableWidget(tab);
		}

		List<String> songs = ClientSongs.kept();
		int perPage = COLUMNS * ROWS;
		// Ceiling division, with at least one page: 15 songs give 2 pages, and 0 songs give 1
		// empty page.
		int pages = Math.max(1, (songs.size() + perPage - 1) / perPage);
		// The page survives rebuilds, so it is clamped in case the kept list has shrunk since it
		// was set.
		page = Math.min(page, pages - 1);
		shown = SongPlayer.playing();

		// Left edge of two 150-wide columns with a 4-pixel gap between them, centred on the
		// screen.
		int x0 = width / 2 - BUTTON_W - GAP / 2;
		for (int i = page * perPage; i < Math.min(songs.size(), (page + 1) * perPage); i++) {
			String id = songs.get(i);
			// The position within the page: slot 5 sits in column 1, row 2, at x0 + 154 and y 80.
			int slot = i - page * perPage;
			Component name = ClientSongs.name(minecraft, id);
			// The playing song is marked with a note.
			Component label = id.equals(shown) ? Component.literal("♪ ").append(name) : name;
			addRenderableWidget(Button.builder(label, b -> {
				SongPlayer.play(minecraft, id);
				// Rebuilt at once so the note moves to the newly played row.
				rebuildWidgets();
			}).bounds(x0 + (slot % COLUMNS) * (BUTTON_W + GAP),
					32 + (slot / COLUMNS) * 24, BUTTON_W, 20).build());
		}

		int bottom = height - 28;
		Button prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1))
				.bounds(width / 2 - BUTTON_W - GAP, bottom, 20, 20).build());
		Button next = addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1))
				.bounds(width / 2 + BUTTON_W + GAP - 20, bottom, 20, 20).build());
		// The arrows are disabled at either end, which is what keeps turn inside the page range.
		prev.active = page > 0;
		next.active = page < pages - 1;

		Button stop = addRenderableWidget(Button.builder(Component.translatable("mindworks.songs.stop"),
				b -> {
					SongPlayer.stop();
					rebuildWidgets();
				}).bounds(width / 2 - 100, bottom, 98, 20).build());
		stop.active = !shown.isEmpty();

		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
				.bounds(width / 2 + 2, bottom, 98, 20).build());
	}

	/** The photos/songs tab bar; the tab for the current screen is disabled. */
	static List<Button> tabs(int width, boolean photos) {
		Minecraft client = Minecraft.getInstance();
		// Both tabs open a fresh screen with a null parent, so closing it leaves the menus
		// altogether.
		Button photosTab = Button.builder(Component.translatable("mindworks.gallery.title"),
				b -> client.setScreen(new PhotoGalleryScreen(null, CameraMode.folder(client))))
				.bounds(width / 2 - 72, 6, 70, 20).build();
		Button songsTab = Button.builder(Component.translatable("mindworks.songs.title"),
				b -> client.setScreen(new SongsScreen(null)))
				.bounds(width / 2 + 2, 6, 70, 20).build();
		photosTab.active = !photos;
		songsTab.active = photos;
		return List.of(photosTab, songsTab);
	}

	private void turn(int by) {
		page += by;
		rebuildWidgets();
	}

	@Override
	public void tick() {
		// The song can end or change under the screen; rebuild so the ♪ stays
		// on the row actually playing.
		if (!SongPlayer.playing().equals(shown)) {
			rebuildWidgets();
		}
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		super.render(context, mouseX, mouseY, delta);
		if (ClientSongs.kept().isEmpty()) {
			List<FormattedCharSequence> lines = font.split(
					Component.translatable("mindworks.songs.empty"), 300);
			for (int i = 0; i < lines.size(); i++) {
				context.drawCenteredString(font, lines.get(i), width / 2,
						height / 2 - 4 + (i * 2 - lines.size() + 1) * 5, 0xA0A0A0);
			}
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}
}
