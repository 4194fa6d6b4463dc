// Stand-in for Minecraft's FittingMultiLineTextWidget: only what Mindworks calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class FittingMultiLineTextWidget extends AbstractWidget {
    public FittingMultiLineTextWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
    }

    /**
     * These are fixed values here: no scroll bar and no scrolling, whatever the text's length,
     * whereas Minecraft works them out from the text.
     */
    protected boolean showingScrollBar() {
        return false;
    }

    protected double scrollAmount() {
        return 0.0;
    }

    protected int getMaxScrollAmount() {
        return 0;
    }
}
