/*
 * Changes two HUD readings without touching the data behind them. One is the hover name used to
 * show the selected item's name. The other is the food level the food bar draws. Both go through
 * Distortions, which receives the real value and returns what is displayed.
 */
package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.qualeza.mindworks.client.Distortions;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The HUD's held-item name and food bar, as the distorted mind reads them. */
@Mixin(Gui.class)
public abstract class GuiMixin {
    @WrapOperation(method = "renderSelectedItemName(Lnet/minecraft/client/gui/GuiGraphics;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;getHoverName()Lnet/minecraft/network/chat/Component;"))
    private Component mindworks$itemName(ItemStack stack, Operation<Component> original) {
        // The game's hover name is still computed through original.call. It is handed to
        // Distortions along with the stack, so Distortions can keep or replace it.
        return Distortions.itemName(stack, original.call(stack));
    }

    @ModifyExpressionValue(method = "renderFood(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/world/entity/player/Player;II)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/food/FoodData;getFoodLevel()I"))
    private int mindworks$food(int real) {
        // Only the food bar's reading of getFoodLevel changes; the player's food data is left as
        // it was.
        return Distortions.food(real);
    }
}
