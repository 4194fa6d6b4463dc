package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * The names you almost know: a vowel in the name turns into a similar one, or a
 * digit trades places with its neighbour or shifts by one. The first letter
 * always stays.
 *
 * The edit is stable within an in-game day. It starts at FROM, becomes more
 * likely up to MOST, and from TWO_EDITS_FROM some names carry two edits.
 * Inside the tangle your own name slips as well, by one edit.
 */
public final class MisrememberedNames {

    /** Other players' names start drifting here. */
    private static final float FROM = 0.40f;

    /** Severity at which the chance of a slip peaks. */
    private static final float MOST = 0.80f;

    /** Close to the end, some names already carry TWO edits. */
    private static final float TWO_EDITS_FROM = 0.65f;

    /** Letters that can slip, besides digits. */
    private static final String VOWELS = "aeiouy";

    /** Replacements for each letter of VOWELS, in the same order. */
    private static final String[] NEIGHBOURS = {"eo", "ai", "ea", "ua", "oi", "i"};

    private MisrememberedNames() {
    }

    /** The distorted name, or the real one when it holds today. */
    public static String apply(UUID id, String name) {
        Minecraft client = Minecraft.getInstance();
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        // Names shorter than two characters are left alone, since the first character is never
        // edited.
        if (severity < FROM || client.level == null || Clarity.isClear() || name.length() < 2) {
            return name;
        }
        // Whole days since the world began, so the seed, and with it the edit, holds for the whole
        // day: day time 50000 is day 2.
        long day = client.level.getDayTime() / 24000L;
        // Each player gets their own seed per day; the large multiplier keeps the seeds of
        // neighbouring days far apart.
        Random random = new Random(id.getMostSignificantBits()
                ^ id.getLeastSignificantBits()
                ^ day * 0x9E3779B97F4A7C15L);
        // Severity 0.6 gives t = 0.5 and a slip chance of 0.55. It is 0.15 at 0.40 and 0.95 from
        // 0.80 on.
        float t = Mth.clamp((severity - FROM) / (MOST - FROM), 0.0f, 1.0f);
        // The order of draws from this seed fixes the outcome; reordering them changes every
        // name's daily edit.
        if (random.nextFloat() >= 0.15f + 0.80f * t) {
            return name; // this name happens to hold this day
        }
        // Two edits need severity 0.65 and a coin flip, and both may land on the same spot.
        int edits = severity >= TWO_EDITS_FROM && random.nextBoolean() ? 2 : 1;
        return edit(name, random, edits);
    }

    /** Your own name inside the tangle: not forgotten, misread by one letter. */
    public static String own(UUID id, String name) {
        Minecraft client = Minecraft.getInstance();
        if (!TangleShadows.inTangle(client.level) || Clarity.isClear() || name.length() < 2) {
            return name;
        }
        long day = client.level.getDayTime() / 24000L;
        // Seeded differently from apply, so this slip does not follow how apply would alter the
        // same name.
        Random random = new Random(~id.getMostSignificantBits()
                ^ id.getLeastSignificantBits()
                ^ day * 0x2545F4914F6CDD1DL);
        return edit(name, random, 1);
    }

    private static String edit(String name, Random random, int edits) {
        char[] chars = name.toCharArray();
        for (int e = 0; e < edits; e++) {
            List<Integer> spots = new ArrayList<>();
            // The first letter stays where it is.
            for (int i = 1; i < chars.length; i++) {
                // change looks each picked letter up in VOWELS.
                if (Character.isDigit(chars[i])
                        || VOWELS.indexOf(Character.toLowerCase(chars[i])) >= 0) {
                    spots.add(i);
                }
            }
            // With no digit or vowel past the first letter, the name comes back unchanged, even
            // when more edits were asked for.
            if (spots.isEmpty()) {
                break;
            }
            change(chars, spots.get(random.nextInt(spots.size())), random);
        }
        return new String(chars);
    }

    private static void change(char[] chars, int i, Random random) {
        char c = chars[i];
        if (Character.isDigit(c)) {
            // Swap with a different digit to the right, otherwise shift by one up or down.
            if (i + 1 < chars.length && Character.isDigit(chars[i + 1]) && chars[i + 1] != c) {
                chars[i] = chars[i + 1];
                chars[i + 1] = c;
            } else {
                // Adding 9 mod 10 steps down by one with wrap-around: 0 becomes 1 or 9, and 9
                // becomes 0 or 8.
                chars[i] = (char) ('0' + ((c - '0') + (random.nextBoolean() ? 1 : 9)) % 10);
            }
            return;
        }
        // Vowel to a similar one, keeping its case.
        String options = NEIGHBOURS[VOWELS.indexOf(Character.toLowerCase(c))];
        char to = options.charAt(random.nextInt(options.length()));
        chars[i] = Character.isUpperCase(c) ? Character.toUpperCase(to) : to;
    }
}
