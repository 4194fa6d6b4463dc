/*
 * Tests of the dementia illness from the player's side, each run through a Start session in a
 * temporary folder whose reported lines go into told. They check that consent is reported in
 * status and survives a restart, that consent fails when the server config lists no illnesses, and
 * that severity rises each second and reaches the client. The drift test swaps in its own
 * MindStatePayload receiver and puts back whatever was there before, even if the ticks throw.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.net.MindStatePayload;
import dev.qualeza.mindworks.state.MindStates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dementia illness, consented to and followed as the player. */
class DementiaTest {
    /**
     * The consent command that the other test classes type too.
     */
    static final String CONSENT = "/mindworks consent mindworks_dementia:dementia true";

    @TempDir
    Path folder;
    final List<String> told = new ArrayList<>();

    Start start() {
        Start start = new Start(folder, "Player", told::add);
        start.tick();
        return start;
    }

    /**
     * Clears told first and returns a copy, so the result holds only what this command told.
     */
    List<String> type(Start start, String line) {
        told.clear();
        start.type(line);
        return List.copyOf(told);
    }

    @Test
    void consentIsShownInStatusAndKeptAcrossARestart() {
        Start start = start();
        assertEquals(List.of("You consented to mindworks_dementia:dementia"), type(start, CONSENT));
        List<String> status = List.of("mindworks_dementia:dementia: consented",
                "  severity 0.00000, peak 0.00000, floor 0.00000");
        assertEquals(status, type(start, "/mindworks status").subList(0, 2));
        start.quit();
        // A fresh session in the same folder still shows the consent, so it was saved when the
        // first session quit.
        assertEquals(status, type(start(), "/mindworks status").subList(0, 2));
    }

    @Test
    void consentFailsWhenTheServerEnablesNoIllness() throws Exception {
        // The first session creates config/mindworks; writeString needs that directory to exist.
        start().quit();
        Files.writeString(folder.resolve("config/mindworks/server.properties"), "illnesses=\n");
        assertEquals(List.of("mindworks_dementia:dementia is disabled on this server"), type(start(), CONSENT));
    }

    @Test
    void severityDriftsUpEverySecondForAPlayerAloneAndIsSent() {
        Start start = start();
        type(start, CONSENT);
        List<Float> sent = new ArrayList<>();
        // The handler registered before this test is kept, so finally can put it back, or remove
        // the entry if there was none.
        var before = PayloadTransport.CLIENT_RECEIVERS.get(MindStatePayload.ID.id());
        ClientPlayNetworking.registerGlobalReceiver(MindStatePayload.ID, (payload, context) -> sent.add(payload.severity()));
        try {
            // The player is connected to the client's transport before ticking, so the severity
            // updates are queued for the client.
            PayloadTransport.connect(start.player());
            // 100 ticks is five seconds at the game's 20 ticks per second, so at least five
            // updates are expected.
            for (int i = 0; i < 100; i++) {
                start.tick();
            }
            // Delivers the queued payloads to the receiver on the client, filling sent.
            PayloadTransport.drainClient(Minecraft.getInstance());
        } finally {
            if (before == null) PayloadTransport.CLIENT_RECEIVERS.remove(MindStatePayload.ID.id());
            else PayloadTransport.CLIENT_RECEIVERS.put(MindStatePayload.ID.id(), before);
        }
        // Each second adds at least the illness's drift, and the last payload sent holds the severity.
        assertTrue(sent.size() >= 5, sent.toString());
        for (int i = 1; i < sent.size(); i++) {
            // The small tolerance allows for float rounding when each step is compared with DRIFT.
            assertTrue(sent.get(i) - sent.get(i - 1) >= MindworksDementia.DRIFT - 1e-6F, sent.toString());
        }
        assertEquals(MindStates.of(start.player()).severity(MindworksDementia.ILLNESS_ID), sent.get(sent.size() - 1));
    }
}
