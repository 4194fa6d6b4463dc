/*
 * Feeds Opus frames into VoiceServer.INSTANCE's microphone as the voice chat mod would, then reads
 * each player's received sounds through heard. The first test runs the voice commands in a
 * separate process before any voice server exists. The others cover recording ten phrases and
 * keeping eight, a critical listener hearing a friend moved away and changed, and a Tangle owner
 * hearing another player's recorded phrase. The behind helper gives the point 1.2 blocks back
 * along the look direction from the eyes, where every whispered frame is expected to sit.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.Opus;
import de.maxhenkel.voicechat.Point;
import de.maxhenkel.voicechat.Sound;
import de.maxhenkel.voicechat.VoiceServer;

import dev.qualeza.mindworks.client.Disclaimer;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.state.MindStates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The voice chat plugin, with made-up microphone packets handed over as the voice chat mod does. */
class VoiceTest {
    @TempDir
    Path folder;
    final List<String> told = new ArrayList<>();

    Start start() {
        Start start = new Start(folder, "Player", told::add);
        // One tick after the start, before any test types or speaks.
        start.tick();
        return start;
    }

    /** One 20 ms frame: a 200 Hz tone, or silence. */
    static byte[] frame(boolean loud) {
        // At 48000 Hz, 960 samples last 960 / 48000 = 0.02 s, one 20 ms frame.
        short[] pcm = new short[960];
        for (int i = 0; loud && i < pcm.length; i++) {
            // A 200 Hz sine with a peak of 8000; at i = 60, 200 * 60 / 48000 = 0.25 of a cycle,
            // the first peak.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 200 * i / 48000.0));
        }
        // When loud is false the loop never runs, and the all-zero samples are encoded as silence.
        return new Opus().encode(pcm);
    }

    /** A spoken phrase: a second of voice, then the pause that closes it (55 frames). */
    static void say(ServerPlayer speaker) {
        // 40 loud frames (800 ms), then 15 silent frames (300 ms), for 55 frames in all.
        for (int i = 0; i < 55; i++) {
            VoiceServer.INSTANCE.microphone(speaker, frame(i < 40));
        }
    }

    @Test
    void playAnswersNotReadyBeforeTheVoiceServerStartedAndNothingKeptAfter() throws Exception {
        // A process of its own, whose first line is typed before the first tick: once handed a voice
        // server, the plugin keeps it for the rest of the process.
        Path config = Files.createDirectories(folder.resolve("config/mindworks"));
        Files.writeString(config.resolve("disclaimer.properties"), "accepted="
                + Disclaimer.sections().stream().map(Disclaimer.Section::id).collect(Collectors.joining(",")));
        ClientTest client = new ClientTest();
        client.folder = folder;
        // Three commands in one run: play before any voice server, then record, then play again
        // with nothing recorded.
        String out = client.run("/mindworks voice play\n/mindworks voice record\n/mindworks voice play\nquit\n");
        // The (?s) flag lets .* cross newlines, so the three answers are matched in order among
        // the other output.
        assertTrue(out.matches("(?s).*voice chat not ready\n.*recording cleared: speak a few phrases, then "
                + "/mindworks voice play\n.*0 phrases kept\n.*"), out);
    }

    @Test
    void theLastEightPhrasesAreKeptAndOneIsWhisperedBehindThePlayer() {
        Start start = start();
        ServerPlayer player = start.player();
        start.type("/mindworks voice record");
        for (int i = 0; i < 10; i++) {
            say(player);
        }
        told.clear();
        start.type("/mindworks voice play");
        // Ten phrases were spoken and only the last eight are kept.
        assertEquals(List.of("8 phrases kept, whispering one behind you"), told);
        List<Sound> heard = VoiceServer.INSTANCE.heard(player);
        // One sound per frame of the whispered phrase: 55 frames.
        assertEquals(55, heard.size());
        assertEquals(Set.of(behind(player)), heard.stream().map(Sound::position).collect(Collectors.toSet()));
    }

    @Test
    void aCriticalListenerHearsAStrangerMovedAwayAndBroken() {
        Start start = start();
        ServerPlayer player = start.player();
        ServerPlayer friend = start.join("Friend");
        start.type(DementiaTest.CONSENT);
        // A severity of 0.9, then ten ticks before the friend speaks.
        MindStates.of(player).setSeverity(MindworksDementia.ILLNESS_ID, 0.9f);
        TangleTest.ticks(start, 10);
        VoiceServer.INSTANCE.microphone(friend, frame(true));
        List<Sound> heard = VoiceServer.INSTANCE.heard(player);
        assertEquals(1, heard.size());
        Point from = heard.get(0).position();
        Vec3 eye = player.getEyePosition();
        // Only the horizontal distance is measured, from x and z.
        double away = Math.hypot(from.x() - eye.x, from.z() - eye.z);
        assertTrue(away >= 4 && away <= 10, from.toString());
        // Compared with a fresh encoding of the same tone, the frame the player hears differs.
        assertFalse(Arrays.equals(frame(true), heard.get(0).data()));
        // The friend is not critical, so the player's voice reaches them as it was said.
        VoiceServer.INSTANCE.microphone(player, frame(true));
        // A null position means the friend hears the player's voice where it was said, not moved.
        assertNull(VoiceServer.INSTANCE.heard(friend).get(0).position());
    }

    @Test
    void inTheTangleAnotherPlayersPhraseIsWhisperedBehindThePlayer() {
        Start start = start();
        ServerPlayer player = start.player();
        ServerPlayer friend = start.join("Friend");
        start.type(DementiaTest.CONSENT);
        start.type("/mindworks tangle enter");
        start.type("as Friend /mindworks voice record");
        say(friend);
        List<Sound> heard = VoiceServer.INSTANCE.heard(player);
        // Rechecks the list fetched before ticking, so it ends early only if that same list fills;
        // it gives up after 1800 ticks.
        for (int i = 0; i < 1800 && heard.isEmpty(); i++) {
            start.tick();
        }
        assertEquals(55, heard.size());
        assertEquals(Set.of(behind(player)), heard.stream().map(Sound::position).collect(Collectors.toSet()));
    }

    static Point behind(ServerPlayer player) {
        // Scales the look vector by -1.2, which gives the point 1.2 blocks behind the eyes along
        // the line of sight.
        Vec3 behind = player.getEyePosition().add(player.getLookAngle().scale(-1.2));
        return new Point(behind.x, behind.y, behind.z);
    }
}
