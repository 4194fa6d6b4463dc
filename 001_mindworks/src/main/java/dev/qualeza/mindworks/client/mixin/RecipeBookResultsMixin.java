/*
 * Replaces the list passed to RecipeBookPage.updateCollections with a filtered copy. It drops each
 * collection whose first recipe's result Distortions.forgetsRecipe rejects.
 */
package dev.qualeza.mindworks.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Crafting book results: amnesia hides recipe collections, judged by the result
 *  of each collection's first recipe. */
@Mixin(net.minecraft.client.gui.screens.recipebook.RecipeBookPage.class)
public abstract class RecipeBookResultsMixin {
    @org.spongepowered.asm.mixin.injection.ModifyVariable(method = "updateCollections(Ljava/util/List;Z)V",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"), argsOnly = true)
    private java.util.List<net.minecraft.client.gui.screens.recipebook.RecipeCollection> mindworks$forgetRecipes(
            java.util.List<net.minecraft.client.gui.screens.recipebook.RecipeCollection> results) {
        // A new ArrayList is built, so the caller's list is not modified. Collections with no
        // recipes are always kept, since there is no first result to judge.
        return results.stream()
                .filter(c -> c.getRecipes().isEmpty()
                        || !dev.qualeza.mindworks.client.Distortions.forgetsRecipe(c.getRecipes().get(0).value().getResultItem(c.registryAccess())))
                .collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
    }
}
