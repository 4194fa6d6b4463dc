// Stand-in for Minecraft's MultiLineLabel: only what Mindworks calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;

public interface MultiLineLabel {
    MultiLineLabel EMPTY = () -> 0;

    static MultiLineLabel create(Font font, FormattedText text, int maxWidth) {
        int lines = font.split(text, maxWidth).size();
        return () -> lines;
    }

    int getLineCount();

    /**
     * Both render methods draw nothing here, while Minecraft's label draws its split lines.
     */
    default void renderCentered(GuiGraphics graphics, int x, int y) {
    }

    default void renderLeftAligned(GuiGraphics graphics, int x, int y, int lineHeight, int color) {
    }
}
