/*
 * Keeps an in-memory set of player UUIDs that asked for the debug feed through a subscribe packet,
 * and sends debug packets to them. Unsubscribing always works, subscribing needs permission level
 * 2, and a disconnect drops the entry. Because isSubscribed checks op status again on every call,
 * a player who loses op stops getting events while still in the set. state sends without any
 * check, so its callers decide who receives it.
 */
package dev.qualeza.mindworks.debug;

import dev.qualeza.mindworks.net.DebugEventPayload;
import dev.qualeza.mindworks.net.DebugStatePayload;
import dev.qualeza.mindworks.net.DebugSubscribePayload;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends mind state and debug events to operators who subscribed from the client.
 * Only ops can subscribe, and events reach a subscriber only while they are still op.
 */
public final class DebugFeed {
    /**
     * Entries are UUIDs, not players, so they outlive the player object; only an off request or
     * the disconnect handler removes them.
     */
    private static final Set<UUID> SUBSCRIBED = new HashSet<>();

    private DebugFeed() {
    }

    public static void init() {
        ServerPlayNetworking.registerGlobalReceiver(DebugSubscribePayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            // An off request is honoured without a permission check, so any player can leave the
            // feed.
            if (!payload.on()) {
                SUBSCRIBED.remove(player.getUUID());
            } else if (player.hasPermissions(2)) {
                SUBSCRIBED.add(player.getUUID());
            } else {
                player.displayClientMessage(Component.literal("Mindworks debug needs op"), false);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((listener, server) -> SUBSCRIBED.remove(listener.player.getUUID()));
    }

    public static boolean isSubscribed(ServerPlayer player) {
        return SUBSCRIBED.contains(player.getUUID()) && player.hasPermissions(2);
    }

    public static void state(ServerPlayer player, boolean paused, float distress, float calm, int players,
            float pets, List<DebugStatePayload.Entry> illnesses) {
        ServerPlayNetworking.send(player,
                new DebugStatePayload(paused, distress, calm, players, pets, illnesses));
    }

    public static void event(ServerPlayer player, String format, Object... args) {
        if (isSubscribed(player)) {
            // Locale.ROOT keeps decimal points as dots whatever the server locale, and the string
            // is only formatted for subscribers.
            ServerPlayNetworking.send(player, new DebugEventPayload(String.format(Locale.ROOT, format, args)));
        }
    }
}
