// Stand-in for Minecraft's SimpleContainerData: only what Mindworks calls.
package net.minecraft.world.inventory;

public class SimpleContainerData implements ContainerData {
    private final int[] ints;

    public SimpleContainerData(int size) {
        ints = new int[size];
    }

    @Override
    public int get(int index) {
        return ints[index];
    }
}
