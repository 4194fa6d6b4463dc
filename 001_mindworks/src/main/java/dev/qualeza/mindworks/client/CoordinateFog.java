package dev.qualeza.mindworks.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Confused coordinates: from moderate severity the first and third number of position
 * lines swap, the same way for a whole window of ticks.
 *
 * <p>At higher severity the lines freeze and only refresh now and then; at critical
 * severity every number becomes "???". Coordinates in chat are distorted the same way.
 */
public final class CoordinateFog {
    /**
     * Severity from which position lines start to swap.
     */
    private static final float SWAP_FROM = 0.5f;
    /** Severity at which the numbers freeze between refreshes instead of following the position. */
    private static final float FREEZE_FROM = 0.7f;
    /** In-game ticks per window: swapped for the whole of it, or not at all. */
    private static final int SWAP_WINDOW = 100;
    /**
     * Ticks between refreshes of frozen lines.
     */
    private static final int FREEZE_REFRESH = 160;

    /** Debug lines that give away a position, matched with colon and space. */
    private static final String[] POSITION_PREFIXES = {"XYZ: ", "Block: ", "Chunk: "};
    /**
     * A decimal such as 12.5 counts as one number, and a leading minus stays with it.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Three whole numbers separated by spaces and/or commas, such as "10, 64, -20".
     */
    private static final Pattern TRIPLE = Pattern.compile("(-?\\d+)([ ,]+)(-?\\d+)([ ,]+)(-?\\d+)");

    /** The last frozen line per prefix. */
    private static final Map<String, String> FROZEN = new HashMap<>();
    private static long frozenAt = Long.MIN_VALUE;
    private CoordinateFog() {}

    private static long time() {
        Minecraft client = Minecraft.getInstance();
        return client.level == null ? 0L : client.level.getGameTime();
    }

    /** Confusion applies at all; a clear moment lifts it. */
    public static boolean active() {
        // Below 0.5, or during a clear moment, nothing is distorted, chat included.
        return ClientMindState.maxSeverity() >= SWAP_FROM && !Clarity.isClear();
    }

    private static boolean swapped() {
        if (!active()) return false;
        long window = time() / SWAP_WINDOW;
        // One bit from the window index decides, so the result holds for all ticks of a window;
        // ticks 200 to 299 form window 2.
        return (Long.hashCode(window * 0x9E3779B97F4A7C15L) & 1) == 1;
    }

    /** The F3 debug lines, with the position lines confused. */
    public static List<String> debugLines(List<String> lines) {
        float severity = ClientMindState.maxSeverity();
        if (!active()) return lines;

        long now = time();
        // The first call, an elapsed refresh period, or game time going backwards all renew the
        // snapshot.
        boolean refresh = frozenAt == Long.MIN_VALUE || now - frozenAt >= FREEZE_REFRESH || now < frozenAt;
        if (refresh) frozenAt = now;

        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            String prefix = positionPrefix(line);
            if (prefix == null) {
                out.add(line); // no position: unchanged
                continue;
            }
            // During an attack the mind has no known position: every number becomes "???".
            if (ClientMindState.isCritical()) {
                // Critical wins over freezing and swapping.
                out.add(NUMBER.matcher(line).replaceAll("???"));
            } else if (severity >= FREEZE_FROM) {
                // The snapshot is renewed on refresh, or taken when a line has none yet.
                if (refresh || !FROZEN.containsKey(prefix)) {
                    // The swap is decided when the snapshot is taken and stays frozen with the
                    // line.
                    FROZEN.put(prefix, swapped() ? swapFirstAndThird(line) : line);
                }
                out.add(FROZEN.get(prefix));
            } else {
                out.add(swapped() ? swapFirstAndThird(line) : line);
            }
        }
        return out;
    }

    /** Distorts the coordinate triples in a chat message; null when it stays unchanged. */
    public static String chat(String message) {
        if (!active()) return null;
        Matcher m = TRIPLE.matcher(message);
        if (!m.find()) return null;

        boolean critical = ClientMindState.isCritical();
        // Below critical, an unswapped window leaves chat as sent.
        if (!critical && !swapped()) return null;

        StringBuilder sb = new StringBuilder();
        do {
            // Keep the separators, only the values change.
            String replacement = critical
                    ? "???" + m.group(2) + "???" + m.group(4) + "???"
                    : m.group(5) + m.group(2) + m.group(3) + m.group(4) + m.group(1);
            // Quoted so the replacement text is inserted literally, not read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        } while (m.find());
        m.appendTail(sb);
        return sb.toString();
    }

    private static String positionPrefix(String line) {
        for (String prefix : POSITION_PREFIXES) {
            if (line.startsWith(prefix)) return prefix;
        }
        return null;
    }

    /** Swaps the first and third number in a line; a decimal counts as a single number. */
    private static String swapFirstAndThird(String line) {
        Matcher m = NUMBER.matcher(line);
        List<int[]> spans = new ArrayList<>();
        while (m.find() && spans.size() < 3) spans.add(new int[] {m.start(), m.end()});
        // Lines with fewer than three numbers stay unchanged.
        if (spans.size() < 3) return line;

        int[] a = spans.get(0);
        int[] c = spans.get(2);
        // Example: "XYZ: 1.5 / 64 / -3" becomes "XYZ: -3 / 64 / 1.5".
        return line.substring(0, a[0])
                + line.substring(c[0], c[1])
                + line.substring(a[1], c[0])
                + line.substring(a[0], a[1])
                + line.substring(c[1]);
    }
}
