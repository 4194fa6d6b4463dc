package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.api.Illnesses;
import dev.qualeza.mindworks.net.ConsentOfferPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Client-side consent screen: opens it on newly offered illnesses, offers it from the pause menu. */
public final class ClientConsent {
    private ClientConsent() {}

    /** Offered illnesses, as last sent by the server, filtered to the ones known here. */
    private static List<ConsentOfferPayload.Entry> offer = List.of();
    private static boolean share;
    /** Whether the first offer has arrived; only that one may open the screen on its own. */
    private static boolean received;
    /** Auto-open the screen once the client is in a world. */
    private static boolean ask;

    static void init() {
        ClientPlayNetworking.registerGlobalReceiver(ConsentOfferPayload.ID,
                (payload, context) -> receive(payload));
        // Everything resets on disconnect, so the next server's first offer counts as first again
        // and may open the screen by itself.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            offer = List.of();
            share = false;
            received = false;
            ask = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(ClientConsent::tick);
        // A button top-left of the pause menu opens the settings.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Only the full pause menu gets the button, and only while something is offered.
            if (screen instanceof PauseScreen pause && pause.showsPauseMenu() && !offer.isEmpty()) {
                Screens.getButtons(screen).add(Button.builder(Component.translatable("mindworks.consent.pause"),
                        b -> client.setScreen(new ConsentScreen(screen, offer, share, false)))
                        .bounds(4, 4, 90, 20).build());
            }
        });
    }

    /** Opens the settings on top of another screen; false when nothing is offered. */
    static boolean openSettings(Minecraft client, Screen parent) {
        if (offer.isEmpty()) return false;
        client.setScreen(new ConsentScreen(parent, offer, share, false));
        return true;
    }

    private static void receive(ConsentOfferPayload payload) {
        // Entries for illnesses not registered on this client are dropped, so no screen ever lists
        // an unknown illness.
        offer = payload.entries().stream().filter(e -> Illnesses.get(e.illness()) != null).toList();
        share = payload.share();
        // Later offers only refresh the list and the share flag; they never reopen the screen
        // unasked.
        if (!received) {
            received = true;
            // Auto-open only when at least one offered illness still has no answer.
            ask = offer.stream().anyMatch(e -> !e.chosen());
        }
    }

    /**
     * Opens the unasked consent screen on the first screenless tick in a world,
     * once the disclaimer is accepted.
     */
    private static void tick(Minecraft client) {
        // Waiting for a tick without a screen keeps it from replacing another screen or appearing
        // before a player exists or the disclaimer is accepted.
        if (ask && client.player != null && client.screen == null && Disclaimer.isAccepted()) {
            // Cleared before opening, so the unasked screen opens at most once per connection.
            ask = false;
            client.setScreen(new ConsentScreen(null, offer, share, true));
        }
    }
}
