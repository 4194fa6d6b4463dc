/*
 * At the start of GuiGraphics' item-decoration drawing, replaces the stack argument with
 * TangleItemDrift's look for that screen position, except for stacks the player holds, carries on
 * the cursor, or has focused in a container screen.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import dev.qualeza.mindworks.client.mixin.HandledScreenAccessor;
import dev.qualeza.mindworks.dementia.client.TangleItemDrift;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps the stack whose decorations are drawn for its drifted look.
 */
@Mixin(GuiGraphics.class)
public abstract class DrawContextMixin {

	/**
	 * With argsOnly at HEAD, the ItemStack parameter is rewritten before the method body reads it;
	 * the other parameters are taken only so x and y can be passed on.
	 */
	@ModifyVariable(method = "renderItemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V",
			at = @At("HEAD"), argsOnly = true)
	private ItemStack mindworksDementia$drift(ItemStack stack, Font textRenderer, ItemStack original, int x, int y,
			String countOverride) {
		return isDriftFocused(stack) ? stack : TangleItemDrift.visual(stack, x, y);
	}

	/**
	 * Stacks that never drift: the held items (main hand, off hand, the cursor stack)
	 * and the item in the focused slot.
	 */
	@Unique
	private static boolean isDriftFocused(ItemStack stack) {
		Minecraft client = Minecraft.getInstance();

		LocalPlayer player = client.player;
		// With no player, every stack goes through the drift.
		if (player == null) {
			return false;
		}
		// These checks compare references, so an equal copy of a held stack elsewhere on screen
		// still drifts.
		if (stack == player.getMainHandItem() || stack == player.getOffhandItem()
				|| stack == player.containerMenu.getCarried()) {
			return true;
		}
		Slot focused = client.screen instanceof AbstractContainerScreen<?> screen
				? ((HandledScreenAccessor) screen).mindworks$getFocusedSlot() : null;
		return focused != null && focused.getItem() == stack;
	}
}
