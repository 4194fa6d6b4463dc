// Stand-in for Minecraft's Gui: only what Mindworks calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    public Component title;
    public Component subtitle;
    public Component overlayMessage;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored.
        overlayMessage = message;
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Does nothing here, where Minecraft sets the title's fade and stay times.
     */
    public void setTimes(int fadeIn, int stay, int fadeOut) {
    }

    // The held item's name and the food bar, as the HUD draws them: drawing does nothing.
    private void renderSelectedItemName(GuiGraphics guiGraphics) {
        guiGraphics.drawString(Minecraft.getInstance().font, Minecraft.getInstance().player.getMainHandItem().getHoverName(), 0, 0, -1);
    }

    private void renderFood(GuiGraphics guiGraphics, Player player, int y, int x) {
        guiGraphics.drawString(Minecraft.getInstance().font, Integer.toString(player.getFoodData().getFoodLevel()), x, y, -1);
    }
}
