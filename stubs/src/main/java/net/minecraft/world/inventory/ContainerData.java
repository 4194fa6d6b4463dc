// Stand-in for Minecraft's ContainerData: only what Mindworks calls.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
}
