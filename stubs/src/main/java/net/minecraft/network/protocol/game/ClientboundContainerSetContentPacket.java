// Stand-in for Minecraft's ClientboundContainerSetContentPacket: what the slots of an open container hold.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetContentPacket implements Packet<Object> {
    private final int containerId;
    private final List<ItemStack> items;

    public ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items) {
        this.containerId = containerId;
        // Keeps the caller's stacks themselves, unlike Minecraft, which copies each stack.
        this.items = List.copyOf(items);
    }

    public int getContainerId() {
        return containerId;
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
