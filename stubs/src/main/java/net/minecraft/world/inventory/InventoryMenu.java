// Stand-in for Minecraft's InventoryMenu: only what Mindworks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        addPlayerSlots(inventory, 8, 84);
    }
}
