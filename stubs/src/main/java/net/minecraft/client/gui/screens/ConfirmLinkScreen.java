// Stand-in for Minecraft's ConfirmLinkScreen: only what Mindworks calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen parent;
    private final String url;

    public ConfirmLinkScreen(Screen parent, String url) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.parent = parent;
        this.url = url;
    }

    public static Button.OnPress confirmLink(Screen parent, String url) {
        return button -> Minecraft.getInstance().setScreen(new ConfirmLinkScreen(parent, url));
    }

    @Override
    protected void init() {
        // The link button does nothing here, while Minecraft's screen offers to open or copy the
        // link.
        addRenderableWidget(Button.builder(Component.literal(url), b -> {}).bounds(width / 2 - 150, 70, 300, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 - 50, 100, 100, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
