// Stand-in for Minecraft's Gui: only what Mindworks calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    public Component title;
    public Component subtitle;

    public void setTitle(Component title) {
        this.title = title;
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
    }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
    }
}
