package dev.qualeza.mindworks.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only view of the container screen's focused (hovered) slot. */
@Mixin(AbstractContainerScreen.class)
public interface HandledScreenAccessor {
    /**
     * Generated getter; may return null, which callers read as no focused slot.
     */
    @Accessor("hoveredSlot") Slot mindworks$getFocusedSlot();
}
