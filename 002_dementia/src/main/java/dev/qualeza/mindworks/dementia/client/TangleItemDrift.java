package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side helper: inside the Tangle, some item stacks are drawn as a
 * different item from the same tag, with a slightly different count.
 */
public final class TangleItemDrift {

    /** One Tangle-state tick window = this many ticks. */
    private static final long WINDOW_TICKS = 100;
    /** Chance a given slot is drifted in any given window. */
    private static final float SWAP_CHANCE = 0.4F;

    /** Item tags whose members may stand in for each other. */
    @SuppressWarnings("unchecked")
    private static final TagKey<Item>[] FAMILIES = new TagKey[] {
            ItemTags.PLANKS, ItemTags.LOGS, ItemTags.WOOL, ItemTags.SWORDS,
            ItemTags.AXES, ItemTags.PICKAXES, ItemTags.SHOVELS, ItemTags.HOES,
            ItemTags.SMALL_FLOWERS, ItemTags.SAPLINGS, ItemTags.FISHES,
            ItemTags.COAL_ORES, ItemTags.IRON_ORES, ItemTags.GOLD_ORES,
            ItemTags.COPPER_ORES, ItemTags.DIAMOND_ORES, ItemTags.EMERALD_ORES,
            ItemTags.LAPIS_ORES, ItemTags.REDSTONE_ORES
    };

    /**
     * Static helper only; never instantiated.
     */
    private TangleItemDrift() {
    }

    /**
     * Returns the stack to render for {@code real} at the given screen
     * position — usually {@code real} itself; inside the Tangle, some slots
     * drift for a window of {@link #WINDOW_TICKS} ticks.
     */
    public static ItemStack visual(ItemStack real, int screenX, int screenY) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (real.isEmpty() || !TangleShadows.inTangle(level)) {
            return real;
        }
        if (Clarity.isClear()) {
            return real;
        }
        // Mixing in screen position lets equal items in different slots drift independently. A
        // given slot looks the same throughout a window.
        int slotSeed = BuiltInRegistries.ITEM.getKey(real.getItem())
                .hashCode() * 31 + screenX * 7919 + screenY;
        // The window index changes every 100 ticks, so a drift holds for that long.
        int hash = mix(slotSeed, (int) (level.getGameTime() / WINDOW_TICKS));
        // The low 16 bits scaled into [0, 1). About 40% of slots drift.
        float roll = (float) (hash & 0xFFFF) / 65536.0F;
        if (roll >= SWAP_CHANCE) {
            return real;
        }
        Item swapped = pick(real.getItem(), hash);
        if (swapped == null) {
            return real;
        }
        // The count drifts too, up or down by up to a third of the stack.
        int jitter = 1 + Math.floorMod(hash >>> 18, Math.max(1, real.getCount() / 3));
        // Bit 17 picks the direction. Down never goes below 1; up is capped only by the line
        // below.
        int newCount = (hash & 0x20000) != 0
                ? real.getCount() + jitter
                : Mth.clamp(real.getCount() - jitter, 1, real.getMaxStackSize());
        // The capped count keeps unstackables at 1. The new stack carries only the swapped item's
        // defaults, none of real's data.
        return new ItemStack(swapped, Math.min(newCount, swapped.getDefaultMaxStackSize()));
    }

    /**
     * Picks an item from the first family tag of {@code real}, distinct
     * from {@code real} itself — or {@code null} when there is none.
     */
    private static Item pick(Item real, int hash) {
        // The first matching family in FAMILIES order decides. Later families are never tried,
        // even if that one yields null.
        for (TagKey<Item> tag : FAMILIES) {
            if (!real.builtInRegistryHolder().is(tag)) {
                continue;
            }
            HolderSet.Named<Item> holders = BuiltInRegistries.ITEM.getTag(tag).orElse(null);
            if (holders == null || holders.size() < 2) {
                return null;
            }
            List<Holder<Item>> items = holders.stream().toList();
            // Uses bits 8 and up of the hash. If the pick is real itself, the next entry is taken
            // instead, wrapping.
            int index = Math.floorMod(hash >>> 8, items.size());
            Item candidate = items.get(index).value();
            if (candidate == real) {
                candidate = items.get((index + 1) % items.size()).value();
            }
            // Null if the neighbour is also real.
            return candidate == real ? null : candidate;
        }
        return null;
    }

    private static int mix(int a, int b) {
        // Int multiplication wraps, and the xor-shifts spread high bits down. The result is
        // deterministic for equal inputs.
        int h = a * 0x9E3779B1 ^ b * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return h;
    }
}
