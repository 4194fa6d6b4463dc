/*
 * Plays the core mod's client through the start, mostly in process, with every line the start
 * reports gathered into told. One case instead runs the start as a separate java process fed
 * through standard input. type and tick clear told first and return a copy of what that call
 * produced, so each assertion sees only its own output. The cases cover the disclaimer, the
 * consent screen, mind-state and mood payloads, the /mwtest command and the camera keys.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.api.Illness;
import dev.qualeza.mindworks.api.Illnesses;
import dev.qualeza.mindworks.client.CameraMode;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.MusicHallucination;
import dev.qualeza.mindworks.net.MindStatePayload;
import dev.qualeza.mindworks.net.MoodPayload;
import dev.qualeza.mindworks.state.MindStates;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core mod's client jobs, played through the start. */
class ClientTest {
    /**
     * The consent screen as the start prints it, with its buttons in order and inactive ones
     * marked. Sharing shows Off by default, and the text reads On once sharing has been set.
     */
    static final String CONSENT = "How do you want to play?: [Experience] [Support] [Share how I am: Off] [Done (inactive)] [Cancel]";

    @TempDir
    Path folder;
    final List<String> told = new ArrayList<>();

    Start start() {
        return new Start(folder, "Player", told::add);
    }

    List<String> type(Start start, String line) {
        told.clear();
        start.type(line);
        // A copy, so later clears of told do not change what a caller already holds.
        return List.copyOf(told);
    }

    List<String> tick(Start start, int ticks) {
        told.clear();
        for (int i = 0; i < ticks; i++) {
            start.tick();
        }
        return List.copyOf(told);
    }

    /** The start in its own process on the test's folder, as a player starts the game; it must end by itself. */
    String run(String lines, String... args) throws Exception {
        // The same java binary and class path as the test, with Start as the main class and args
        // after it.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Start.class.getName()));
        command.addAll(List.of(args));
        Path output = Files.createTempFile(folder, "out", ".txt");
        // The working directory is the test's folder, so the child's config lands there; standard
        // output and error go together into one file, read once the child ends.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true)
                .redirectOutput(output.toFile()).start();
        process.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        // Closing standard input after all the lines are written leaves nothing more to come; the
        // child must reach quit by itself.
        process.getOutputStream().close();
        // Waits up to 60 seconds; destroyForcibly then ends a process that did not quit, and the
        // result of waitFor decides the assertion.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        String out = Files.readString(output);
        assertTrue(ended, "the start did not end after quit: " + out);
        // Output containing [mixin or Exception fails the run.
        assertFalse(out.contains("[mixin") || out.contains("Exception"), out);
        return out;
    }

    @Test
    void theDisclaimerOpensBeforeTheWorldOnceAnInstallation() throws Exception {
        // Consented, the client records and writes what it keeps on a thread of its own when it leaves.
        String first = run("/mindworks status\n" + "\n".repeat(100) + "press I understand\n/mindworks status\n\n"
                + "press Experience\npress Done\n" + "\n".repeat(40) + "quit\n");
        assertTrue(first.contains("Before you play: [Find a helpline] [Back] [Read to the end (inactive)]\nNot in a world.\n"), first);
        assertTrue(first.contains("You are here as a supporter"), first);
        // Acceptance is kept per installation, in the config folder beneath the test's folder.
        assertTrue(Files.readString(folder.resolve("config/mindworks/disclaimer.properties")).contains("accepted=mindworks"));
        String again = run("/mindworks status\nquit\n");
        assertFalse(again.contains("Before you play"), again);
        assertTrue(again.contains("mindworks_dementia:dementia: consented"), again);
    }

    @Test
    void theConsentScreenOpensOnJoinAndItsAnswersReachTheServer() {
        Start start = start();
        assertEquals(List.of(CONSENT), tick(start, 1));
        // One Experience press per registered illness; the loop variable only counts.
        for (Illness illness : Illnesses.all()) {
            type(start, "press Experience");
        }
        type(start, "press Share how I am: Off");
        type(start, "press Done");
        start.tick();
        // After Done and one tick, the server's state for the player shows sharing turned on.
        assertTrue(MindStates.of(start.player()).shares());
        assertTrue(type(start, "/mindworks status").contains(Illnesses.all().iterator().next().id() + ": consented"));
    }

    @Test
    void theConsentScreenOpensUnaskedOncePerConnection() {
        Start start = start();
        assertEquals(List.of(CONSENT), tick(start, 1));
        type(start, "press Cancel");
        type(start, "/mindworks share true");
        // Twenty ticks after a change to sharing print nothing: within one connection the screen
        // does not reopen.
        assertEquals(List.of(), tick(start, 20), "a later offer does not reopen it");
        start.quit();
        // A new Start on the same folder is a new connection, so the screen opens again, now
        // showing the sharing set by the earlier command.
        assertEquals(List.of(CONSENT.replace("Off", "On")), tick(start(), 1));
    }

    @Test
    void mindStateAndMoodReachTheClientWhoseEffectsTickWithoutError() {
        Start start = start();
        ResourceLocation illness = Illnesses.all().iterator().next().id();
        // Severity 0.95 with distress 0.8 must count as critical on the client. The 400 ticks
        // after that run the effects and pass as long as nothing throws.
        ServerPlayNetworking.send(start.player(), new MindStatePayload(illness, 0.95f));
        ServerPlayNetworking.send(start.player(), new MoodPayload(0.8f, 0.3f));
        start.tick();
        assertEquals(0.95f, ClientMindState.severity(illness));
        assertEquals(0.8f, ClientMindState.distress());
        assertTrue(ClientMindState.isCritical());
        tick(start, 400);
    }

    @Test
    void mwtestStartsAnEffectByNameOnly() {
        Start start = start();
        assertEquals(List.of("Started phantom_music"), type(start, "/mwtest phantom_music"));
        assertTrue(MusicHallucination.isPlaying());
        // The shadow's spot is found on the server's ground, which the client's level shows.
        assertEquals(List.of("Started shadow_rush"), type(start, "/mwtest shadow_rush"));
        // Only a known effect's name starts it; any other name is answered with Unknown effect.
        assertEquals(List.of("Unknown effect: nothing"), type(start, "/mwtest nothing"));
    }

    @Test
    void theCameraKeysRaiseItAndOpenTheGalleryAndTheSettings() {
        Start start = start();
        tick(start, 1);
        // The consent screen opened on the first tick is cancelled before any key is pressed.
        type(start, "press Cancel");
        type(start, "key key.mindworks.camera");
        // The camera becomes active on the tick after its key.
        start.tick();
        assertTrue(CameraMode.isActive());
        type(start, "key key.mindworks.gallery");
        assertEquals(List.of("Photos: [< (inactive)] [> (inactive)] [Done] [Photos (inactive)] [Songs]"), tick(start, 1));
        type(start, "press Done");
        type(start, "key key.mindworks.camera");
        start.tick();
        type(start, "key key.mindworks.settings");
        assertEquals(List.of(CONSENT), tick(start, 1));
        type(start, "press Cancel");
        type(start, "key key.mindworks.camera");
        start.tick();
        // The cursor key opens the camera's controls while it is held down.
        type(start, "key key.mindworks.cursor");
        assertEquals(List.of("Camera: [Settings] [Gallery]"), tick(start, 1));
    }
}
