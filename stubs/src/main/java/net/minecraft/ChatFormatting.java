// Stand-in for Minecraft's ChatFormatting: only what Mindworks calls.
package net.minecraft;

public enum ChatFormatting {
    GREEN, GRAY, RED, OBFUSCATED, BOLD, ITALIC
}
