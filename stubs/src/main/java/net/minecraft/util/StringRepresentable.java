// Stand-in for Minecraft's StringRepresentable: only what Mindworks calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
