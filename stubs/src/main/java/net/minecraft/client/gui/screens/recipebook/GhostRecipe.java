// Stand-in for Minecraft's GhostRecipe: only what Mindworks calls.
package net.minecraft.client.gui.screens.recipebook;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

public class GhostRecipe {
    private RecipeHolder<?> recipe;
    private final List<Ingredient> ingredients = new ArrayList<>();

    public void setRecipe(RecipeHolder<?> recipe) {
        this.recipe = recipe;
    }

    /**
     * x and y are dropped here, while Minecraft keeps them to draw the ingredient.
     */
    public void addIngredient(Ingredient ingredient, int x, int y) {
        ingredients.add(ingredient);
    }

    public int size() {
        return ingredients.size();
    }
}
