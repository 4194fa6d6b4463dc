/*
 * Scrambles where items appear in an open chest, shulker box, hopper or dispenser once the
 * dementia severity reaches 0.40, by trading the screen positions of pairs of filled container
 * slots whose items share a broad category. The tick callback and contentsArrived share one path:
 * a change of screen undoes the old swaps, then a single pick either replays a layout remembered
 * for the looked-at block or rolls a new one. Every swap goes into a shared list so restore can
 * move the slots back on a screen change or while clarity is active. Rolled layouts are kept by
 * block position for 400 ticks, so reopening the same block shows the same mess.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.mixin.SlotAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.tag.convention.v2.ConventionalItemTags;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.DispenserScreen;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public final class ChestDisorder {

    /**
     * Severity where swapping starts; tick scales strength from here up to 0.85.
     */
    private static final float FROM = 0.40F;
    /** Share of filled slots swapped at full strength; share and chance of a "big mess". */
    private static final float MAX_SHARE = 0.10F;
    private static final float MESS_SHARE = 0.50F;
    private static final float MAX_MESS_CHANCE = 0.10F;
    /** How long a rolled layout is remembered for a position. */
    private static final long HOLD_TICKS = 400L;
    private static final Random RANDOM = new Random();

    /**
     * Screen seen on the previous call; a different one triggers a restore and a fresh pick.
     */
    private static Screen screen;
    /**
     * Block under the crosshair when the screen changed, used as the ROLLS key; null if no block
     * was targeted.
     */
    private static BlockPos openedAt;
    /**
     * Set once a layout is replayed or rolled, so later ticks on the same screen add no swaps.
     */
    private static boolean picked;
    /** Slot pairs currently swapped, for restore and reuse. */
    private static final List<Slot[]> swapped = new ArrayList<>();
    /**
     * Remembered layouts by block; expired ones are dropped at the next pick.
     */
    private static final Map<BlockPos, Roll> ROLLS = new HashMap<>();

    /**
     * Expiry game time plus the menu slot index pairs that were swapped.
     */
    private record Roll(long until, List<int[]> pairs) {}

    private ChestDisorder() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ChestDisorder::tick);
    }

    /** Called when the server's container content arrives — runs a pick right away. */
    public static void contentsArrived() {
        // Runs the tick logic at once, so a pick need not wait for the end of the client tick.
        tick(Minecraft.getInstance());
    }

    private static void tick(Minecraft client) {
        Screen current = client.screen;
        // The old screen's slots must be moved back before switching.
        if (current != screen) {
            restore();
            screen = current;
            picked = false;
            openedAt = client.hitResult instanceof BlockHitResult hit ? hit.getBlockPos() : null;
        }
        if (!(current instanceof AbstractContainerScreen<?> handled) || !isContainer(current)
                || client.player == null || client.level == null) {
            return;
        }

        if (Clarity.isClear()) {
            restore();
            return;
        }
        if (picked) return;

        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        if (severity < FROM) return;

        List<Slot> slots = handled.getMenu().slots;
        List<Slot> filled = new ArrayList<>();
        for (Slot slot : slots) {
            // Player inventory slots are skipped, so only the container's own slots move.
            if (slot.container == client.player.getInventory()) continue;
            if (slot.hasItem()) filled.add(slot);
        }
        // With fewer than two items nothing can pair; picked stays false so a later call, such as
        // when contents arrive, can retry.
        if (filled.size() < 2) return;
        picked = true;

        long now = client.level.getGameTime();
        ROLLS.values().removeIf(roll -> now >= roll.until());

        Roll held = openedAt != null ? ROLLS.get(openedAt) : null;
        if (held != null) {
            for (int[] pair : held.pairs()) {
                // Indices and categories are rechecked because the block's contents may have
                // changed since the roll.
                if (pair[0] < slots.size() && pair[1] < slots.size()
                        && sameKind(slots.get(pair[0]), slots.get(pair[1]))) {
                    apply(slots.get(pair[0]), slots.get(pair[1]));
                }
            }
            return;
        }

        // Maps severity 0.40..0.85 onto 0..1; severity 0.625 gives t = 0.5.
        float t = Mth.clamp((severity - FROM) / (0.85F - FROM), 0.0F, 1.0F);
        boolean mess = RANDOM.nextFloat() < MAX_MESS_CHANCE * t;
        // With 20 filled slots and t = 0.5 this is 20 × 0.05 / 2 = 0.5, so pairs is 0 or 1 at even
        // odds; a mess on 20 slots gives exactly 5.0, so 5 pairs.
        float wanted = filled.size() * (mess ? MESS_SHARE : MAX_SHARE * t) / 2.0F;
        int pairs = (int) (wanted + RANDOM.nextFloat()); // fractional count rounds stochastically

        Collections.shuffle(filled, RANDOM);
        // Holds one unpaired slot per category; the next slot of that category is swapped with it.
        Map<Category, Slot> waiting = new EnumMap<>(Category.class);
        for (Slot slot : filled) {
            // swapped is empty at the start of a pick, so its size counts this pick's pairs.
            if (swapped.size() >= pairs) break;
            Slot other = waiting.remove(Category.of(slot.getItem()));
            if (other == null) {
                waiting.put(Category.of(slot.getItem()), slot);
                continue;
            }
            apply(slot, other);
        }
        if (openedAt != null) {
            ROLLS.put(openedAt, new Roll(now + HOLD_TICKS,
                    swapped.stream().map(pair -> new int[]{pair[0].index, pair[1].index}).toList()));
        }
    }

    private static boolean sameKind(Slot a, Slot b) {
        return a.hasItem() && b.hasItem()
                && Category.of(a.getItem()) == Category.of(b.getItem());
    }

    private static void apply(Slot a, Slot b) {
        swap(a, b);
        swapped.add(new Slot[]{a, b});
    }

    /**
     * of checks categories in declaration order and returns the first tag match, so an item tagged
     * as both tool and melee weapon counts as WEAPON.
     */
    private enum Category {
        WEAPON(ConventionalItemTags.MELEE_WEAPON_TOOLS, ConventionalItemTags.RANGED_WEAPON_TOOLS),
        ARMOR(ConventionalItemTags.ARMORS, ConventionalItemTags.SHIELD_TOOLS),
        TOOL(ConventionalItemTags.TOOLS),
        POTION(ConventionalItemTags.POTIONS),
        DISC(ConventionalItemTags.MUSIC_DISCS),
        SEED(ConventionalItemTags.SEEDS),
        FOOD(ConventionalItemTags.FOODS),
        MINERAL(ConventionalItemTags.INGOTS, ConventionalItemTags.GEMS,
                ConventionalItemTags.NUGGETS, ConventionalItemTags.RAW_MATERIALS, ConventionalItemTags.DUSTS),
        BLOCK,
        OTHER;

        private final List<TagKey<Item>> tags;

        @SafeVarargs
        Category(TagKey<Item>... tags) {
            // BLOCK and OTHER have no tags and are reached only through the fallbacks in of.
            this.tags = List.of(tags);
        }

        static Category of(ItemStack stack) {
            for (Category category : values()) {
                for (TagKey<Item> tag : category.tags) {
                    if (stack.is(tag)) return category;
                }
            }
            // Items outside every tag list but carrying a food component still count as FOOD.
            if (stack.has(DataComponents.FOOD)) return FOOD;
            return stack.getItem() instanceof BlockItem ? BLOCK : OTHER;
        }
    }

    private static boolean isContainer(Screen screen) {
        return screen instanceof ContainerScreen
                || screen instanceof ShulkerBoxScreen
                || screen instanceof HopperScreen
                || screen instanceof DispenserScreen;
    }

    private static void restore() {
        // Swapping a pair again puts both slots back, since swap is its own inverse.
        for (Slot[] pair : swapped) swap(pair[0], pair[1]);
        swapped.clear();
    }

    /**
     * Only the screen x and y of the two slots are exchanged through the mixin accessor; items
     * never move between slots, only where each slot is drawn.
     */
    private static void swap(Slot a, Slot b) {
        int x = a.x;
        int y = a.y;
        ((SlotAccessor) a).mindworksDementia$setX(b.x);
        ((SlotAccessor) a).mindworksDementia$setY(b.y);
        ((SlotAccessor) b).mindworksDementia$setX(x);
        ((SlotAccessor) b).mindworksDementia$setY(y);
    }
}
