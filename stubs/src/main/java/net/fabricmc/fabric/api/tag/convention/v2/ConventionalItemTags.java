// Stand-in for Fabric API's ConventionalItemTags: the shared "c" item tags Mindworks names.
package net.fabricmc.fabric.api.tag.convention.v2;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ConventionalItemTags {
    public static final TagKey<Item> MELEE_WEAPON_TOOLS = tag("tools/melee_weapon");
    public static final TagKey<Item> RANGED_WEAPON_TOOLS = tag("tools/ranged_weapon");
    public static final TagKey<Item> SHIELD_TOOLS = tag("tools/shield");
    public static final TagKey<Item> TOOLS = tag("tools");
    public static final TagKey<Item> ARMORS = tag("armors");
    public static final TagKey<Item> POTIONS = tag("potions");
    public static final TagKey<Item> MUSIC_DISCS = tag("music_discs");
    public static final TagKey<Item> SEEDS = tag("seeds");
    public static final TagKey<Item> FOODS = tag("foods");
    public static final TagKey<Item> INGOTS = tag("ingots");
    public static final TagKey<Item> GEMS = tag("gems");
    public static final TagKey<Item> NUGGETS = tag("nuggets");
    public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");
    public static final TagKey<Item> DUSTS = tag("dusts");

    private ConventionalItemTags() {
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", path));
    }
}
