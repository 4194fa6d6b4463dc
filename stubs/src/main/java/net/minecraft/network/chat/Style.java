// Stand-in for Minecraft's Style: only what Mindworks calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);
    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean obfuscated;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean obfuscated, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.obfuscated = obfuscated;
        this.hoverEvent = hoverEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, italic, obfuscated, hoverEvent);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> new Style(color, true, italic, obfuscated, hoverEvent);
            case ITALIC -> new Style(color, bold, true, obfuscated, hoverEvent);
            case OBFUSCATED -> new Style(color, bold, italic, true, hoverEvent);
            // Underline, strikethrough and reset fall through to here and become the colour in
            // this stub; Minecraft sets the underline or strikethrough flag instead, and reset
            // gives the empty style.
            default -> new Style(format, bold, italic, obfuscated, hoverEvent);
        };
    }

    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, obfuscated != null ? obfuscated : parent.obfuscated,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
