// Stand-in for Minecraft's Stat: only what Mindworks calls.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
