package dev.qualeza.mindworks.client;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Capturas automaticas: si existe la variable {@code MINDWORKS_SHOTS}, en cada tick se mira el directorio que indica,
 * se ejecutan las ordenes de su archivo {@code cmd} (se borra tras leerlo) y se avisa con un archivo {@code done}
 * cuando la tanda termina. Sin la variable no hace nada. Ordenes posibles, una por linea:
 * <ul>
 *   <li>{@code wait N}, espera N ticks;</li>
 *   <li>{@code shot C}, oculta la interfaz, desactiva los shaders de Iris, espera 60 ticks, captura
 *       {@code C-plain.png}, activa los shaders, espera otros 60 ticks y captura {@code C-shaders.png};</li>
 *   <li>{@code cmd X}, manda {@code /X} como el jugador.</li>
 * </ul>
 * Las capturas usan el framebuffer principal del juego.
 */
final class StoreShots {
    private static final Logger LOG = LoggerFactory.getLogger("mindworks/shots");

    /**
     * SETTLE is the pause after a finished shot before the next order. SHADER_SETTLE gives each
     * capture time to render after the GUI is hidden or the shaders are switched.
     */
    private static final int SETTLE = 10, SHADER_SETTLE = 60;

    private static Path dir;
    private static final java.util.ArrayDeque<String> QUEUE = new java.util.ArrayDeque<>();
    private static int waiting; // ticks que faltan antes de la siguiente accion
    private static String pending; // etiqueta de la shot en curso esperando su turno
    private static int stage; // 0 = plain, 1 = shaders

    private StoreShots() {
    }

    static void init() {
        String env = System.getenv("MINDWORKS_SHOTS");
        if (env == null || env.isBlank()) {
            return;
        }
        dir = java.nio.file.Path.of(env);
        ClientTickEvents.END_CLIENT_TICK.register(StoreShots::tick);
    }

    private static void tick(Minecraft client) {
        // Without a player nothing advances, so waits and queued orders pause while out of a
        // world.
        if (client.player == null) {
            return;
        }
        if (waiting > 0) {
            waiting--;
            return;
        }
        // A running shot goes before the queue, so orders after it wait until its captures are
        // done.
        if (pending != null) {
            shoot(client);
            return;
        }
        if (QUEUE.isEmpty()) {
            // Lines read here start running on the next tick.
            read();
            return;
        }
        String line = QUEUE.poll().trim();
        if (line.startsWith("cmd ")) {
            client.player.connection.sendCommand(line.substring(4));
        } else if (line.startsWith("wait ")) {
            try {
                waiting = Integer.parseInt(line.substring(5).trim());
            } catch (NumberFormatException e) {
                // se salta como cualquier otra linea invalida
            }
        } else if (line.startsWith("shot ")) {
            pending = line.substring(5).trim();
            stage = 0;
            client.options.hideGui = true;
            // The result is ignored, so the plain capture still happens without Iris.
            shaders(false);
            waiting = SHADER_SETTLE;
        }
        // After a shot, the signal comes from shoot instead, once its captures finish.
        if (QUEUE.isEmpty() && pending == null) {
            write("done", "done\n"); // se avisa al terminar la tanda completa
        }
    }

    private static void shoot(Minecraft client) {
        if (stage == 0) {
            save(client, pending + "-plain");
            stage = 1;
            if (shaders(true)) {
                waiting = SHADER_SETTLE; // margen para que Iris aplique los shaders
                return; // la segunda foto acaba en otra pasada
            }
            // sin Iris no hay captura -shaders
        } else {
            save(client, pending + "-shaders");
            shaders(false);
        }
        // Reached after the second capture, or after the first one when Iris is missing.
        pending = null;
        waiting = SETTLE; // margen antes de la siguiente orden
        if (QUEUE.isEmpty()) {
            write("done", "done\n"); // solo al terminar la shot completa, no tras la primera foto
        }
    }

    private static void save(Minecraft client, String name) {
        // The file goes under the game directory's screenshots folder, not into dir.
        Screenshot.grab(client.gameDirectory, name + ".png", client.getMainRenderTarget(),
                text -> LOG.info("{}: {}", name, text.getString()));
    }

    /** Activa o apaga los shaders de Iris por reflexion; devuelve false si Iris no esta disponible. */
    private static boolean shaders(boolean on) {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object config = api.getMethod("getConfig").invoke(api.getMethod("getInstance").invoke(null));
            config.getClass().getMethod("setShadersEnabledAndApply", boolean.class).invoke(config, on);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false; // sin Iris
        }
    }

    private static void read() {
        java.nio.file.Path cmd = dir.resolve("cmd");
        try {
            if (!java.nio.file.Files.exists(cmd)) {
                return;
            }
            java.util.List<String> lines = java.nio.file.Files.readAllLines(cmd);
            // An empty file is left in place and read again on the next tick.
            if (lines.isEmpty()) {
                return; // escrito a medias, a la siguiente
            }
            java.nio.file.Files.delete(cmd);
            // The old done file is removed before new orders are queued, so it never sits next to
            // a fresh batch.
            java.nio.file.Files.deleteIfExists(dir.resolve("done"));
            // Blank lines are dropped here. Lines that match no order are skipped silently in
            // tick.
            lines.stream().filter(l -> !l.isBlank()).forEach(QUEUE::add);
        } catch (IOException e) {
            LOG.warn("shots: {}", e.toString());
        }
    }

    private static void write(String name, String text) {
        try {
            // Overwrites any existing file.
            java.nio.file.Files.writeString(dir.resolve(name), text);
        } catch (IOException e) {
            LOG.warn("shots: {}", e.toString());
        }
    }

}
