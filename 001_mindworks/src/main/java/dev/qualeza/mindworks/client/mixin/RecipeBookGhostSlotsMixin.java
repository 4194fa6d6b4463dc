package dev.qualeza.mindworks.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Recipe-book ghost slots (the phantom items laid over a crafting grid when you
 *  click a recipe): amnesia may leave ingredients out. */
@Mixin(net.minecraft.client.gui.screens.recipebook.GhostRecipe.class)
public abstract class RecipeBookGhostSlotsMixin {
    @org.spongepowered.asm.mixin.Shadow private net.minecraft.world.item.crafting.RecipeHolder<?> recipe;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private java.util.List<?> ingredients;

    @org.spongepowered.asm.mixin.injection.Inject(method = "addIngredient(Lnet/minecraft/world/item/crafting/Ingredient;II)V",
                   at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void mindworks$forgetIngredient(net.minecraft.world.item.crafting.Ingredient ingredient, int x, int y, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // With no recipe or ingredient list there is nothing to key on, so every ingredient is
        // shown.
        if (ingredients.isEmpty() || recipe == null) return;
        // Cancelling drops only this ingredient; the decision takes the recipe id and ingredient
        // count, not the slot position.
        if (dev.qualeza.mindworks.client.Distortions.forgetsIngredient(recipe.id(), ingredients.size())) ci.cancel();
    }
}
