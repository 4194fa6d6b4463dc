// Stand-in for Minecraft's FurnaceMenu: only what Mindworks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractContainerMenu {
    public FurnaceMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        super(null, containerId);
        // Plain slots: Minecraft's fuel and result slots refuse some items.
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new Slot(container, 2, 116, 35));
        addPlayerSlots(inventory, 8, 84);
    }
}
