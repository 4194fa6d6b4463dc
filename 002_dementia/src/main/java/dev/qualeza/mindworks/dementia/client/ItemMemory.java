/*
 * Records when each item id first shows up in the player's inventory while the dementia illness is
 * active, and ranks items from 0 (earliest) to 1 (latest) for other code to read through rank.
 * Every SCAN_TICKS ticks the client tick scans the inventory, and any new id leads to a re-rank
 * and a save. The map is loaded from a per-world file on join and cleared on disconnect, and disk
 * writes run on one background thread.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.WorldFiles;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

public final class ItemMemory {
    private static final int SCAN_TICKS = 20;
    private static final ExecutorService WRITER =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "mindworks-item-writer"));
    /**
     * Item id to the wall-clock milliseconds of its first sighting; the writer thread gets a copy
     * of its lines, never the map.
     */
    private static final Map<ResourceLocation, Long> FIRST_SEEN = new HashMap<>();
    private static final Map<ResourceLocation, Float> RANK = new HashMap<>();
    /**
     * Null outside a world, which stops scanning.
     */
    private static Path file;
    private static int ticks;

    private ItemMemory() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ItemMemory::tick);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> load(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            FIRST_SEEN.clear();
            RANK.clear();
            file = null;
        });
    }

    /**
     * Ids never seen get 1, the same as the newest item.
     */
    public static float rank(Item item) {
        return RANK.getOrDefault(BuiltInRegistries.ITEM.getKey(item), 1f);
    }

    private static void tick(Minecraft client) {
        // Only records new items while the illness is active.
        if (file == null || client.player == null || client.isPaused()
                || ++ticks % SCAN_TICKS != 0
                || ClientMindState.severity(MindworksDementia.ILLNESS_ID) <= 0f) {
            return;
        }

        Inventory inventory = client.player.getInventory();
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                // putIfAbsent keeps the first time and returns null only for a new id, so changed
                // turns true only when something was added.
                changed |= FIRST_SEEN.putIfAbsent(
                        BuiltInRegistries.ITEM.getKey(stack.getItem()), now) == null;
            }
        }
        if (changed) {
            rerank();
            save();
        }
    }

    private static void rerank() {
        List<Map.Entry<ResourceLocation, Long>> order =
                new ArrayList<>(FIRST_SEEN.entrySet());
        // Items first seen in the same scan share a time and are ordered by id text, so the order
        // is stable; a at 100 with b and c at 200 rank 0, 0.5 and 1, and a lone item ranks 0.
        order.sort(Map.Entry.<ResourceLocation, Long>comparingByValue()
                .thenComparing(entry -> entry.getKey().toString()));
        RANK.clear();
        for (int i = 0; i < order.size(); i++) {
            RANK.put(order.get(i).getKey(), order.size() == 1 ? 0f : i / (float) (order.size() - 1));
        }
    }

    private static void load(Minecraft client) {
        FIRST_SEEN.clear();
        file = WorldFiles.of(client, "items", ".txt");
        if (Files.exists(file)) {
            try {
                // Lines without exactly one tab or with an unparsable id are skipped; a bad number
                // ends reading and keeps the entries read so far.
                for (String line : Files.readAllLines(file)) {
                    String[] parts = line.split("\t");
                    ResourceLocation id = parts.length == 2 ? ResourceLocation.tryParse(parts[0]) : null;
                    if (id != null) {
                        FIRST_SEEN.put(id, Long.parseLong(parts[1]));
                    }
                }
            } catch (IOException | NumberFormatException e) {
                LoggerFactory.getLogger("mindworks/items")
                        .warn("could not read {}: {}", file, e.toString());
            }
        }
        // Runs even when the file is missing or unreadable, so ranks from an earlier world are
        // always replaced.
        rerank();
    }

    private static void save() {
        // Path and lines are captured on the client thread, so a disconnect or later change leaves
        // a queued write as it was.
        Path target = file;
        List<String> lines = new ArrayList<>();
        FIRST_SEEN.forEach((id, time) -> lines.add(id + "\t" + time));
        WRITER.execute(() -> {
            try {
                Files.createDirectories(target.getParent());
                // Writing a temporary file and then moving it over the target avoids leaving a
                // half-written file; the single writer thread keeps saves in call order.
                Path temp = target.resolveSibling(target.getFileName() + ".tmp");
                Files.write(temp, lines);
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                LoggerFactory.getLogger("mindworks/items")
                        .warn("could not write {}: {}", target, e.toString());
            }
        });
    }
}
