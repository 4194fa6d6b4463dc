// Stand-in for Minecraft's TutorialToast: only what Mindworks calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class TutorialToast {
    public final Component title;
    public final Component message;
    public boolean hidden;

    /**
     * The icon and the progress flag are ignored here.
     */
    public TutorialToast(Icons icon, Component title, Component message, boolean showProgress) {
        this.title = title;
        this.message = message;
    }

    public void hide() {
        hidden = true;
    }

    public enum Icons {
        MOVEMENT_KEYS
    }
}
