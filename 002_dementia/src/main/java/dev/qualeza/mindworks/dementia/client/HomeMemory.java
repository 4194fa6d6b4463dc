/*
 * Remembers the bed the player last slept in, stored per world as a single text line of dimension
 * id and x, y, z. Joining a world points the file at that world and reads it back. Each
 * end-of-tick checks whether the player is sleeping and rewrites the file when the bed or
 * dimension changed. Disconnecting clears the file and bed, so nothing is written between worlds.
 * bed() returns the stored position only when the current dimension id matches the saved one.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.WorldFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.slf4j.LoggerFactory;

/**
 * Where the player last slept, saved per world. Only reported while the player is in the
 * dimension the bed is in.
 */
public final class HomeMemory {
    /**
     * Null until load runs on join; tick checks it so nothing is saved outside a world.
     */
    private static Path file;
    /**
     * Not reset on disconnect; a null bed is enough for bed() to report none.
     */
    private static String dimension;
    private static BlockPos bed;

    private HomeMemory() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(HomeMemory::tick);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> load(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            file = null;
            bed = null;
        });
    }

    /** The bed in the dimension we are standing in — or none. */
    public static BlockPos bed() {
        Minecraft client = Minecraft.getInstance();
        return bed != null && client.level != null && client.level.dimension().location().toString().equals(dimension)
                ? bed : null;
    }

    private static void tick(Minecraft client) {
        if (file == null || client.player == null || !client.player.isSleeping()) return;
        client.player.getSleepingPos().ifPresent(pos -> {
            String dim = client.level.dimension().location().toString();
            // Sleeping lasts many ticks, so this skips rewriting an unchanged bed after the first
            // save.
            if (pos.equals(bed) && dim.equals(dimension)) return;
            bed = pos.immutable();
            dimension = dim;
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, List.of(dim + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ()));
            } catch (IOException e) {
                LoggerFactory.getLogger("mindworks/home").warn("could not write {}: {}", file, e.toString());
            }
        });
    }

    private static void load(Minecraft client) {
        file = WorldFiles.of(client, "home", ".txt");
        // Cleared first so a missing or unreadable file leaves no bed from the previous world.
        bed = null;
        try {
            if (Files.exists(file)) {
                // For example "minecraft:overworld 10 64 -3" splits into four parts; any other
                // count leaves bed null.
                String[] parts = Files.readString(file).trim().split(" ");
                if (parts.length == 4) {
                    dimension = parts[0];
                    bed = new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                }
            }
        } catch (IOException | NumberFormatException e) {
            LoggerFactory.getLogger("mindworks/home").warn("could not read {}: {}", file, e.toString());
        }
    }
}
