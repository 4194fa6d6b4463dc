package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.Distortions;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Forgotten recipes and ingredients. A recipe is forgotten a little before its result's name (see
 * {@link ForgottenNames}); ingredients go missing at random, changing every few seconds.
 */
public final class ForgottenRecipes implements Distortions.RecipeMemory {
    // Recipes leave this far ahead of the result's name.
    private static final float MARGIN = 0.10F;
    private static final float INGREDIENTS_FROM = 0.40F;
    private static final float MAX_MISSING = 0.50F;
    // Which ingredients are missing holds still for this many ticks.
    private static final long WINDOW_TICKS = 100;

    private static float severity() {
        return Clarity.isClear() ? 0 : ClientMindState.severity(MindworksDementia.ILLNESS_ID);
    }

    @Override
    public boolean forgetsRecipe(ItemStack result) {
        // Forgotten only once severity is above the name threshold plus MARGIN. For example,
        // threshold 0.625 needs severity above 0.725.
        return !result.isEmpty() && ForgottenNames.threshold(result) + MARGIN < severity();
    }

    @Override
    public boolean forgetsIngredient(ResourceLocation recipe, int index) {
        float severity = severity();
        Minecraft client = Minecraft.getInstance();
        if (severity < INGREDIENTS_FROM || client.level == null) {
            return false;
        }
        // t runs from 0 at severity 0.40 to 1 at 1.0. Each ingredient is missing with chance 0.5 *
        // t, so at 0.7 that is a quarter.
        float t = Mth.clamp((severity - INGREDIENTS_FROM) / (1 - INGREDIENTS_FROM), 0.0F, 1.0F);
        // Game time / 100 changes every 5 s. Within one window the same recipe and index always
        // give the same answer, so it does not flicker between frames.
        int h = recipe.hashCode() * 0x9E3779B1 ^ index * 0x85EBCA77
                ^ (int) (client.level.getGameTime() / WINDOW_TICKS);
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return (h & 0xFFFF) / 65536.0F < MAX_MISSING * t;
    }
}
