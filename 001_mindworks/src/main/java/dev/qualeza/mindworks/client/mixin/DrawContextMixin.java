/*
 * Hooks the drawing of slot item decorations at two points: before it, the stack-count label of an
 * unfocused stack may be swapped for a value from Distortions.number; after it, PhotoTextures
 * draws on top. isFocused decides focus by comparing stack identity against the player's hands,
 * the cursor stack and the hovered slot read through HandledScreenAccessor.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.Distortions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiGraphics.class)
public abstract class DrawContextMixin {
    /** Stack counts of items you aren't focused on may be shown distorted ("count");
     *  when the distortion matches the real count, the default label is drawn. */
    @ModifyVariable(method = "renderItemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V",
                    at = @At("HEAD"), argsOnly = true)
    private String mindworks$count(String countOverride, Font textRenderer, ItemStack stack, int x, int y) {
        // A label supplied by the caller, an empty stack or a single item is left alone, and so is
        // a focused stack, so the stack being acted on is never distorted.
        if (countOverride != null || stack.isEmpty() || stack.getCount() == 1 || isFocused(stack))
            return countOverride;
        // The seed mixes the item id's hash with the slot position, so the same item at the same
        // screen spot gets the same seed each frame. For example, x=8 and y=18 add
        // 8*7919+18=63370.
        int seed = BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode() * 31 + x * 7919 + y;
        String shown = Distortions.number("count", stack.getCount(), seed);
        // Returning null rather than a string equal to the real count lets vanilla draw its
        // default label.
        return shown.equals(Integer.toString(stack.getCount())) ? null : shown;
    }

    /** Draws photo overlays on top of the slot's decorations. */
    @Inject(method = "renderItemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V",
            at = @At("TAIL"))
    private void mindworks$photo(Font textRenderer, ItemStack stack, int x, int y, String countOverride, CallbackInfo ci) {
        dev.qualeza.mindworks.client.PhotoTextures.drawInSlot((GuiGraphics) (Object) this, stack, x, y);
    }

    /** YOU are holding it, carrying it on the cursor, or hovering its slot. */
    private static boolean isFocused(ItemStack stack) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player == null) return false;
        // This compares references, not items, so another stack of the same item elsewhere is not
        // treated as focused.
        if (stack == player.getMainHandItem() || stack == player.getOffhandItem()
                || stack == player.containerMenu.getCarried()) return true;
        Slot focused = client.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> hs
                ? ((HandledScreenAccessor) hs).mindworks$getFocusedSlot() : null;
        return focused != null && focused.getItem() == stack;
    }
}
