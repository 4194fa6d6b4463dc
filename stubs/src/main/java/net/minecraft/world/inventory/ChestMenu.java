// Stand-in for Minecraft's ChestMenu: only what Mindworks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        // Minecraft also checks the container size and calls its startOpen; this stub does
        // neither.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        addPlayerSlots(inventory, 8, 31 + rows * 18);
    }

    public Container getContainer() {
        return container;
    }
}
