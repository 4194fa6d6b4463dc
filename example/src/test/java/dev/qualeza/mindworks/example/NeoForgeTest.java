package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.client.Disclaimer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mods started as NeoForge does: the start with --neoforge, in a process of its own. */
class NeoForgeTest {
    @TempDir
    Path folder;

    @Test
    void eachModStartsOnceAndItsCommandsAnswer() throws Exception {
        Path config = Files.createDirectories(folder.resolve("config/mindworks"));
        Files.writeString(config.resolve("disclaimer.properties"), "accepted="
                + Disclaimer.sections().stream().map(Disclaimer.Section::id).collect(Collectors.joining(",")));
        ClientTest client = new ClientTest();
        client.folder = folder;
        // RegisterEvent is posted once per registry; a mod started twice would register its payload
        // types again, which throws, and its commands would answer twice.
        String out = client.run("/mindworks consent mindworks_dementia:dementia true\n/mindworks status\n"
                + "/mindworks tangle enter\nquit\n", "--neoforge");
        assertEquals(1, out.split("You consented to mindworks_dementia:dementia", -1).length - 1, out);
        assertTrue(out.contains("mindworks_dementia:dementia: consented\n  severity"), out);
        assertTrue(out.contains("has made the advancement [Lost in the Tangle]"), out);
    }
}
