// Stand-in for Minecraft's FormattedCharSequence: only what Mindworks calls.
package net.minecraft.util;

public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text) {
        return new FormattedCharSequence() {
            @Override
            public String toString() {
                return text;
            }
        };
    }
}
