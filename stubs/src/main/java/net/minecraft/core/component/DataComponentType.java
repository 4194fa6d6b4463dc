// Stand-in for Minecraft's DataComponentType: only what Mindworks calls.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    DataComponentType() {
    }
}
