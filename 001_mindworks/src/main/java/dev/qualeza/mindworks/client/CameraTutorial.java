package dev.qualeza.mindworks.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.TutorialToast;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/**
 * The camera's one-time introduction: a toast naming the bound camera key, shown after a while in a
 * world until the camera is opened once.
 */
public final class CameraTutorial {
    private CameraTutorial() {
    }

    /** Marker file: once it exists, the tutorial is not shown again. */
    private static final Path DONE = FabricLoader.getInstance().getConfigDir()
        .resolve("mindworks").resolve("tutorial-camera.done");

    /** Ticks in a world before the toast appears. */
    private static final int DELAY = 100;

    /**
     * Null until the marker file is first checked, then cached, so the disk is read once.
     */
    private static Boolean done;
    private static TutorialToast toast;
    /** Ticks spent in a world; reset when leaving it. */
    private static int inWorld;

    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(CameraTutorial::tick);
    }

    /**
     * Opening the camera completes the tutorial: hides the toast if it is up and writes the marker
     * file.
     */
    static void cameraOpened() {
        if (isDone()) return;
        // Set before writing, so the toast stays away for this session even if the marker cannot
        // be saved.
        done = true;
        hide();
        try {
            Files.createDirectories(DONE.getParent());
            // Only the file's existence matters; its content is empty.
            Files.writeString(DONE, "");
        } catch (IOException e) {
            LoggerFactory.getLogger("mindworks").warn("Could not save {}", DONE, e);
        }
    }

    private static boolean isDone() {
        if (done == null) done = Files.exists(DONE);
        return done;
    }

    private static void hide() {
        if (toast != null) {
            toast.hide();
            toast = null;
        }
    }

    private static void tick(Minecraft client) {
        // Leaving a world resets the wait, and the toast returns in the next world until the
        // tutorial is done.
        if (client.player == null || client.level == null) {
            inWorld = 0;
            hide();
            return;
        }
        if (isDone() || toast != null) return;
        // The counter keeps rising while a screen is open, so the toast appears as soon as that
        // screen closes. DELAY is 100 ticks, five seconds at 20 ticks a second.
        if (++inWorld < DELAY || client.screen != null) return; // wait while a screen is open
        toast = new TutorialToast(TutorialToast.Icons.MOVEMENT_KEYS,
            Component.translatable("mindworks.tutorial.camera.title"),
            Component.translatable("mindworks.tutorial.camera.description",
                Component.keybind("key.mindworks.camera").withStyle(ChatFormatting.BOLD)), false);
        client.getToasts().addToast(toast);
    }
}
