package dev.qualeza.mindworks.example;

import java.nio.file.Files;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The tests play an installation whose player pressed through the disclaimer once, at the first
 * start of the process; the disclaimer's own job runs in fresh processes (ClientTest).
 */
public final class AcceptedDisclaimer implements BeforeAllCallback {
    private static boolean done;

    @Override
    public synchronized void beforeAll(ExtensionContext context) throws Exception {
        if (done) return;
        done = true;
        Start start = new Start(Files.createTempDirectory("mindworks-install"), "Player", line -> { });
        for (int i = 0; i <= 100; i++) {
            start.tick();
        }
        start.type("press I understand");
        start.quit();
    }
}
