/*
 * Checks that a section added after acceptance makes the disclaimer unaccepted again. It also
 * checks that accepting once more writes a properties record whose accepted entry lists every
 * section id. The game directory is pointed at a JUnit temporary folder through a system property,
 * so the record lands there.
 */
package dev.qualeza.mindworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisclaimerTest {
    @TempDir
    static Path folder;

    @BeforeAll
    static void gameDir() {
        // Read once, when the disclaimer is first used in this process.
        System.setProperty("mindworks.gameDir", folder.toString());
    }

    @Test
    void anAddedSectionIsAskedForOnItsOwnAndRecordedBesideTheOthers() throws Exception {
        // The first isAccepted call triggers the one-time read of the game-directory property. The
        // accept that follows covers only the sections existing at that moment.
        Disclaimer.isAccepted();
        Disclaimer.accept();
        Disclaimer.addSection("test:added", Component.literal("Added"), Component.literal("More to read"));
        // Adding test:added must withdraw the earlier acceptance, because the new section has not
        // been agreed to.
        assertFalse(Disclaimer.isAccepted());
        Disclaimer.accept();
        Field accepted = Disclaimer.class.getDeclaredField("accepted");
        accepted.setAccessible(true);
        // Setting the static accepted field to null through reflection clears what is held in
        // memory. The next isAccepted then has to come from the written record.
        accepted.set(null, null);
        assertTrue(Disclaimer.isAccepted(), "read back from the record");
        // FILE is read reflectively, so the test opens the same path Disclaimer wrote to.
        Field file = Disclaimer.class.getDeclaredField("FILE");
        file.setAccessible(true);
        Properties record = new Properties();
        try (Reader in = Files.newBufferedReader((Path) file.get(null))) {
            record.load(in);
        }
        // The record must hold the section ids joined by commas, in the order sections() returns
        // them, test:added included.
        assertEquals(String.join(",", Disclaimer.sections().stream().map(Disclaimer.Section::id).toList()), record.getProperty("accepted"));
    }
}
