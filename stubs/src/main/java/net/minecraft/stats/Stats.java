// Stand-in for Minecraft's Stats: only what Mindworks calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>();
    public static final StatType<Item> ITEM_USED = new StatType<>();
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    /**
     * These are plain keys here, while Minecraft registers each custom stat when Stats loads.
     */
    public static final ResourceLocation FISH_CAUGHT = ResourceLocation.withDefaultNamespace("fish_caught");
    public static final ResourceLocation ANIMALS_BRED = ResourceLocation.withDefaultNamespace("animals_bred");
    public static final ResourceLocation PLAY_RECORD = ResourceLocation.withDefaultNamespace("play_record");
    public static final ResourceLocation PLAY_NOTEBLOCK = ResourceLocation.withDefaultNamespace("play_noteblock");
    public static final ResourceLocation DAMAGE_DEALT = ResourceLocation.withDefaultNamespace("damage_dealt");

    private Stats() {
    }
}
