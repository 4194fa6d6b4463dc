// Stand-in for Minecraft's RecipeBookPage: only what Mindworks calls.
package net.minecraft.client.gui.screens.recipebook;

import java.util.ArrayList;
import java.util.List;

public class RecipeBookPage {
    private List<RecipeCollection> recipeCollections = new ArrayList<>();

    /**
     * resetPage is ignored here, while Minecraft returns to the first page when it is true.
     */
    public void updateCollections(List<RecipeCollection> collections, boolean resetPage) {
        this.recipeCollections = collections;
    }

    public List<RecipeCollection> getRecipeCollections() {
        return recipeCollections;
    }
}
