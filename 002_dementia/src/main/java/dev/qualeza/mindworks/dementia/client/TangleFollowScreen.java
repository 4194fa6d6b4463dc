/*
 * Shows a consent dialog for following someone whenever the server sends an ask payload, keeping
 * that payload's UUID and name for the reply. register installs the receiver that opens the
 * screen. init lays out the text, checkbox and two buttons each time it runs, and render draws the
 * title above them. Only the accept button talks back to the server.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.dementia.net.TangleFollowAskPayload;
import dev.qualeza.mindworks.dementia.net.TangleFollowPayload;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.FittingMultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The follow consent dialog, opened when the server asks. Accepting sends the
 * answer (with the "never" checkbox state) back to the server; staying just
 * closes the screen.
 */
public final class TangleFollowScreen extends Screen {
    private static final int MAX_WIDTH = 320;
    private final UUID lost;
    private final String name;
    private Checkbox never;

    private TangleFollowScreen(UUID lost, String name) {
        super(Component.translatable("mindworks_dementia.tangle.follow.title", name));
        this.lost = lost;
        this.name = name;
    }

    /**
     * Must run during client setup so the receiver exists before any ask payload arrives.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(TangleFollowAskPayload.ID,
                (payload, context) -> context.client().setScreen(
                        new TangleFollowScreen(payload.lost(), payload.name())));
    }

    @Override
    protected void init() {
        // The dialog is at most 320 wide with at least 20 pixels of margin each side; a 300-wide
        // screen gives w = min(320, 260) = 260 and x = 20.
        int w = Math.min(MAX_WIDTH, this.width - 40);
        int x = (this.width - w) / 2;
        this.addRenderableWidget(new FittingMultiLineTextWidget(x, 32, w, this.height - 112,
                Component.translatable("mindworks_dementia.tangle.follow.body", this.name), this.font));
        // init runs again on resize, so the old checkbox's state is copied into the new one; on
        // the first run the field is null and the box starts unchecked.
        this.never = this.addRenderableWidget(Checkbox.builder(
                        Component.translatable("mindworks_dementia.tangle.follow.never"), this.font)
                .pos(x, this.height - 74).selected(this.never != null && this.never.selected()).build());
        this.addRenderableWidget(Button.builder(Component.translatable("mindworks_dementia.tangle.follow.go"), b -> {
            // If the server has not registered this channel nothing is sent, but the screen still
            // closes.
            if (ClientPlayNetworking.canSend(TangleFollowPayload.ID)) {
                ClientPlayNetworking.send(new TangleFollowPayload(this.lost, this.never.selected()));
            }
            this.onClose();
        }).bounds(x, this.height - 46, (w - 4) / 2, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("mindworks_dementia.tangle.follow.stay"), b -> this.onClose())
                .bounds(x + (w + 4) / 2, this.height - 46, (w - 4) / 2, 20).build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        context.drawCenteredString(this.font, this.title, this.width / 2, 14, 0xFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the open dialog.
        return false;
    }
}
