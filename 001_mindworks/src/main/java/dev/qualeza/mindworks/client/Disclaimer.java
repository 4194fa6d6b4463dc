package dev.qualeza.mindworks.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/**
 * What a player has been told before the mind comes on — and the record
 * that they have heard it.
 *
 * <p>The content is extensible: any mod can add a
 * {@linkplain Section section} of its own via {@link #addSection}, and the
 * {@linkplain DisclaimerScreen screen} renders what is registered. The
 * Mindworks section is always first; an added section is appended and must
 * be accepted too. Acceptance is remembered <strong>per section id</strong>:
 * adding a section to an installation that already accepted the earlier
 * sections leaves those accepted, and only the new one is missing.</p>
 *
 * <p>The record is a properties file in the config directory; deleting it
 * asks for everything again.</p>
 */
public final class Disclaimer {
    /**
     * One section of the disclaimer: a title and its body. Both render
     * wrapped, so bodies may be as long as they need to be.
     *
     * @param id    The identity this section's acceptance is remembered
     *              under; must be stable across versions and unique across
     *              mods (namespace it: {@code "mindworks"},
     *              {@code "othermod:section"}, ...). Change it and the
     *              section has to be accepted again.
     * @param title The heading shown above the body.
     * @param body  The section's text, translatable like any other chat
     *              component.
     */
    public record Section(String id, Component title, Component body) {}

    /**
     * The record lives in the "mindworks" folder of the config directory.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("mindworks").resolve("disclaimer.properties");
    private static final String KEY = "accepted";

    /**
     * List.of alone is immutable; the ArrayList wrapper lets addSection append.
     */
    private static final List<Section> SECTIONS = new ArrayList<>(List.of(
            new Section("mindworks",
                    Component.translatable("mindworks.disclaimer.about.title"),
                    Component.translatable("mindworks.disclaimer.about.body"))));

    /**
     * Null until load() runs; update() treats null as "nothing accepted".
     */
    private static Set<String> accepted;
    private static boolean acceptedAll;

    private Disclaimer() {}

    /**
     * The public doorway: appends a section to the disclaimer, after
     * Mindworks's own section, to be accepted on its own. Call before the
     * game can be reached.
     */
    public static void addSection(final String id, final Component title, final Component body) {
        SECTIONS.add(new Section(id, title, body));
        // A newly added id is not in the accepted set yet, so this turns acceptedAll false until
        // it is accepted.
        update();
    }

    /** The registered sections, in order — Mindworks first, always. */
    public static List<Section> sections() {
        // A read-only view, not a copy: sections added later show through it.
        return java.util.Collections.unmodifiableList(SECTIONS);
    }

    /** Whether every registered section was accepted on this installation. */
    public static boolean isAccepted() {
        if (accepted == null) load();
        return acceptedAll;
    }

    /** Opens the disclaimer screen if any registered section lacks an
     *  acceptance; returns whether it did. */
    public static boolean gate(final Runnable proceed, final Runnable back) {
        if (isAccepted()) return false;
        Minecraft.getInstance().setScreen(new DisclaimerScreen(proceed, back));
        return true;
    }

    /** Everything registered was read: mark every section accepted and save the record. */
    static void accept() {
        // This relies on accepted having been loaded, which gate() does via isAccepted() before
        // the screen can call it.
        SECTIONS.forEach(s -> accepted.add(s.id()));
        update();
        final Properties props = new Properties();
        // Ids are joined with commas, so an id containing a comma comes back as two ids on load.
        props.setProperty(KEY, String.join(",", accepted));
        try {
            // The mindworks folder may not exist yet on a fresh install.
            Files.createDirectories(FILE.getParent());
            try (final Writer out = Files.newBufferedWriter(FILE)) {
                props.store(out, "Mindworks disclaimer sections accepted on this install");
            }
        } catch (final IOException e) {
            // A failed save is only logged; acceptance still holds in memory until the game
            // restarts.
            LoggerFactory.getLogger("mindworks").warn("Could not save {}", FILE, e);
        }
    }

    private static void load() {
        // A LinkedHashSet keeps ids in file order, then acceptance order, so saving keeps a stable
        // order.
        accepted = new LinkedHashSet<>();
        if (Files.isRegularFile(FILE)) {
            final Properties props = new Properties();
            try (final Reader in = Files.newBufferedReader(FILE)) {
                props.load(in);
                // A missing key, an empty value or stray commas ("a,,b") add no empty ids.
                Arrays.stream(props.getProperty(KEY, "").split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).forEach(accepted::add);
            } catch (final IOException e) {
                // An unreadable file leaves the set empty, so every section is asked for again.
                LoggerFactory.getLogger("mindworks").warn("Could not read {}", FILE, e);
            }
        }
        update();
    }

    private static void update() {
        acceptedAll = accepted != null
                && SECTIONS.stream().allMatch(s -> accepted.contains(s.id()));
    }
}
