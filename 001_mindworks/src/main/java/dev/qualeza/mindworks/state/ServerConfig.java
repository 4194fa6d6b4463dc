/*
 * a static on/off list of illness ids that load() fills on each server start and enabled() reads.
 * load() must finish before enabled() gives the file's answer.
 */
package dev.qualeza.mindworks.state;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.LoggerFactory;

/** serverside choice: which illnesses are enabled on this world. read from config/mindworks/server.properties
    on server start; the file is created with everything enabled if missing. */
public final class ServerConfig {

    private ServerConfig() {}

    private static final String ALL = "*";
    /**
     * starts true, so enabled() says yes to every illness before the first load.
     */
    private static boolean all = true;
    private static final Set<ResourceLocation> ENABLED = new HashSet<>();

    public static void init() {
        // load runs again on each server start and replaces the previous result.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> load());
    }

    /** whether an illness is switched on on this world. */
    public static boolean enabled(ResourceLocation illness) {
        return all || ENABLED.contains(illness);
    }

    private static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("mindworks").resolve("server.properties");
        Properties props = new Properties();
        try {
            if (Files.exists(file)) {
                try (Reader in = Files.newBufferedReader(file)) {
                    props.load(in);
                }
            } else {
                Files.createDirectories(file.getParent());
                props.setProperty("illnesses", ALL);
                try (Writer out = Files.newBufferedWriter(file)) {
                    props.store(out, "illnesses: comma-separated ids (e.g. mindworks_dementia:dementia), "
                            + "* for all, empty for a supporters-only server");
                }
            }
        } catch (IOException e) {
            // a read or write failure is only logged. If nothing was loaded, the missing key falls
            // back to "*" below, so every illness stays enabled.
            LoggerFactory.getLogger("mindworks/config").warn("could not read {}: {}", file, e.toString());
        }
        String value = props.getProperty("illnesses", ALL).trim();
        // only an exact "*" after trimming means all; a value like "*,x" is parsed as a list
        // instead.
        all = value.equals(ALL);
        // cleared so ids from an earlier start don't linger.
        ENABLED.clear();
        if (!all) {
            for (String id : value.split(",")) {
                ResourceLocation parsed = ResourceLocation.tryParse(id.trim());
                // ids that fail to parse are dropped, and blank pieces are skipped, so an empty
                // value leaves nothing enabled.
                if (parsed != null && !id.isBlank()) ENABLED.add(parsed);
            }
        }
    }
}
