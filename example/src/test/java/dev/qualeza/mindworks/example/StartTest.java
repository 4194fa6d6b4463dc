/*
 * Types the core mod's commands through Starts that share one temporary folder, so a Start made
 * after quit reads what the last one saved. The told list gathers lines from every Start that
 * start() makes. The type helper clears told before a single command and returns a copy, so each
 * assertion sees only that command's answer. ServerConfig is static and is read after quit, so its
 * state outlives the Start that loaded it.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.state.MindStates;
import dev.qualeza.mindworks.state.ServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core mod's jobs, typed as the player through the start. */
class StartTest {
    @TempDir
    Path folder;
    final List<String> told = new ArrayList<>();

    Start start() {
        return new Start(folder, "Player", told::add);
    }

    /**
     * The copy keeps the asserted list fixed when told is cleared by the next call.
     */
    List<String> type(Start start, String line) {
        told.clear();
        start.type(line);
        return List.copyOf(told);
    }

    @Test
    void statusWithoutConsentsIsTheSupporterLine() {
        assertEquals(List.of("You are here as a supporter"), type(start(), "/mindworks status"));
    }

    @Test
    void shareIsConfirmedAndKeptAcrossARestart() {
        Start start = start();
        assertEquals(List.of("Others may now see how you are"), type(start, "/mindworks share true"));
        start.quit();
        // A fresh Start on the same folder, so the share choice must come back from what the first
        // one saved.
        Start again = start();
        assertTrue(MindStates.of(again.player()).shares());
        assertEquals(List.of("Others can no longer see how you are"), type(again, "/mindworks share false"));
    }

    @Test
    void consentFailures() {
        Start start = start();
        assertEquals(List.of("Unknown illness: mindworks:nothing"), type(start, "/mindworks consent mindworks:nothing true"));
        // The parser's two lines: the error, then the input cut back to the point where it
        // stopped.
        assertEquals(List.of("Unknown or unfinished command", "...ks consent<--[HERE]"), type(start, "/mindworks consent"));
    }

    @Test
    void serverConfigReadsAllAListOrNothing() throws Exception {
        ResourceLocation a = ResourceLocation.parse("x:a");
        start().quit();
        // The first Start writes server.properties with *, which enables any id, even an unknown
        // one like x:a.
        assertTrue(ServerConfig.enabled(a), "the file is created with *");
        Path file = folder.resolve("config/mindworks/server.properties");
        // The blank entry between the commas is skipped, leaving x:a and x:b enabled and x:c not.
        Files.writeString(file, "illnesses=x:a, ,x:b\n");
        start().quit();
        assertTrue(ServerConfig.enabled(a));
        assertFalse(ServerConfig.enabled(ResourceLocation.parse("x:c")));
        // An empty value enables nothing at all, which is unlike a missing file.
        Files.writeString(file, "illnesses=\n");
        start().quit();
        assertFalse(ServerConfig.enabled(a));
    }
}
