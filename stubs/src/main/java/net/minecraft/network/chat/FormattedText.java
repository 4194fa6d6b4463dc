// Stand-in for Minecraft's FormattedText: only what Mindworks calls.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    String getString();

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
