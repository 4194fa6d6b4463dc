// Stand-in for Minecraft's RecipeCollection: only what Mindworks calls.
package net.minecraft.client.gui.screens.recipebook;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipeCollection {
    private final RegistryAccess registryAccess;
    private final List<RecipeHolder<?>> recipes;

    public RecipeCollection(RegistryAccess registryAccess, List<RecipeHolder<?>> recipes) {
        this.registryAccess = registryAccess;
        this.recipes = recipes;
    }

    public List<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
