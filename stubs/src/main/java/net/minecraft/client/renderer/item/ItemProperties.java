// Stand-in for Minecraft's ItemProperties: only what Mindworks calls.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.jetbrains.annotations.Nullable;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    static {
        // Every property here gives 0, unlike Minecraft, which computes the cast state, needle
        // angle and clock time.
        ItemPropertyFunction rest = (stack, level, entity, seed) -> 0.0F;
        register(Items.FISHING_ROD, "cast", rest);
        register(Items.COMPASS, "angle", rest);
        register(Items.RECOVERY_COMPASS, "angle", rest);
        register(Items.CLOCK, "time", rest);
    }

    private static void register(Item item, String name, ItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, key -> new HashMap<>()).put(ResourceLocation.withDefaultNamespace(name), function);
    }

    @Nullable
    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation id) {
        Map<ResourceLocation, ItemPropertyFunction> properties = PROPERTIES.get(stack.getItem());
        return properties == null ? null : properties.get(id);
    }
}
