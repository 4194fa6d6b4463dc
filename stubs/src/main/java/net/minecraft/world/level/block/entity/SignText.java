// Stand-in for Minecraft's SignText: only what Mindworks calls.
package net.minecraft.world.level.block.entity;

import java.util.function.Function;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    // The lines laid out to be drawn.
    public FormattedCharSequence[] getRenderMessages(boolean filtered, Function<Component, FormattedCharSequence> formatter) {
        // The filtered flag is ignored, as there are no filtered lines here.
        FormattedCharSequence[] lines = new FormattedCharSequence[messages.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = formatter.apply(messages[i]);
        }
        return lines;
    }

    public SignText setMessage(int line, Component message) {
        Component[] changed = messages.clone();
        changed[line] = message;
        return new SignText(changed);
    }
}
