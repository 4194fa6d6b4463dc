// Stand-in for Minecraft's DispenserScreen: only what Mindworks calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class DispenserScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    /**
     * Takes any menu, while Minecraft's takes a dispenser menu.
     */
    public DispenserScreen(AbstractContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
