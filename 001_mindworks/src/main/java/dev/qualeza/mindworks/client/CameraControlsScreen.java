package dev.qualeza.mindworks.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The small cluster of camera controls: settings and gallery buttons.
 *
 * <p>It stays open only while the cursor is held - {@link #tick()} closes it the first tick
 * it is released, so this surface needs no cancel key of its own.
 */
final class CameraControlsScreen extends Screen {
    private static final int BUTTON_WIDTH = 80;

    CameraControlsScreen() {
        super(Component.translatable("mindworks.camera.title"));
    }

    @Override
    protected void init() {
        this.addRenderableWidget(Button.builder(
                Component.translatable("mindworks.camera.settings"),
                button -> CameraMode.openSettings(this.minecraft))
            .bounds(4, 4, BUTTON_WIDTH, 20)
            .build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("mindworks.camera.gallery"),
                button -> CameraMode.openGallery(this.minecraft))
            .bounds(this.width - 4 - BUTTON_WIDTH, 4, BUTTON_WIDTH, 20)
            .build());
    }

    @Override
    public void tick() {
        // Closes the first tick the cursor is released, even while a button is hovered.
        if (!CameraMode.cursorHeld(this.minecraft)) {
            this.onClose();
        }
    }

    @Override
    public void renderBackground(final GuiGraphics context, final int mouseX, final int mouseY, final float delta) {
        // No backdrop, so the world view stays visible behind the buttons.
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the world, Breath and Awareness keep ticking while it is open.
        return false;
    }

    @Override
    public void onClose() {
        // Always returns to the game rather than to any earlier screen.
        this.minecraft.setScreen(null);
    }
}
