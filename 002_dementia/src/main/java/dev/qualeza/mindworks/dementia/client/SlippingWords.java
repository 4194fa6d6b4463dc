package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;

/**
 * Words arriving slightly wrong once the illness is deep enough: inside a word two letters trade
 * places, or one letter turns into a near neighbour. Clarity switches it off.
 *
 * <p>Deterministic per message and word: the same text always slips in the same places during each
 * window, drifting only every few seconds. The share of affected words climbs from ~8% to ~48% as
 * the illness deepens.
 */
public final class SlippingWords {

    private SlippingWords() {}

    private static final float FROM = 0.20F;
    private static final long WINDOW_MILLIS = 4000L;
    private static final String NEAR_FROM = "aeiounmbdpqcl";   //letters that can slip...
    private static final String NEAR_TO = "ealavnmdbqpei";     // ...and what each one slips into.

    /**
     * Slips the letters of a message according to the current severity.
     */
    public static String apply(String text) {
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        if (severity < FROM || Clarity.isClear() || text.isEmpty()) {
            return text;
        }
        // The share of slipped words climbs linearly from 0.08 at FROM to 0.48 at full severity;
        // at severity 0.60 it is 0.08 + 0.4 * 0.5 = 0.28.
        float chance = 0.08F + 0.4F * (severity - FROM) / (1.0F - FROM);
        long window = System.currentTimeMillis() / WINDOW_MILLIS;

        char[] out = text.toCharArray();
        int wordIndex = 0;
        int start = -1;
        // Runs one past the end so that a word reaching the end of the text is still closed and
        // slipped.
        for (int i = 0; i <= out.length; i++) {
            boolean letter = i < out.length && Character.isLetter(out[i]);
            if (letter && start < 0) {
                start = i;
            } else if (!letter && start >= 0) {
                // The hash depends on the whole text, the word's position and the time window, so
                // a word slips the same way until the window turns over.
                int hash = mix(text.hashCode() * 31 + wordIndex++ * 977 + (int) window);
                slip(out, start, i, hash, chance);
                start = -1;
            }
        }
        return new String(out);
    }

    private static void slip(char[] out, int from, int to, int hash, float chance) {
        int length = to - from;
        // Words shorter than three letters never slip. The low 16 bits give a fraction in [0, 1)
        // that is rolled against chance.
        if (length < 3 || (hash & 0xFFFF) / 65536.0F >= chance) {
            return;
        }
        // The first letter is never touched. For a five-letter word, at falls on offsets 1 to 4.
        int at = from + 1 + ((hash >>> 16) & 0x7FFF) % (length - 1);
        // The top bit picks a swap, but only when a next letter exists inside the word. Otherwise
        // the slip falls through to a substitution.
        if (hash >>> 31 == 0 && at < to - 1) {
            char c = out[at];  //transposition of two neighbouring letters.
            out[at] = out[at + 1];
            out[at + 1] = c;
            return;
        }
        char c = out[at];
        // NEAR_FROM and NEAR_TO pair up by index, so they must stay the same length.
        int near = NEAR_FROM.indexOf(Character.toLowerCase(c));
        if (near >= 0) {
            char r = NEAR_TO.charAt(near);
            out[at] = Character.isUpperCase(c) ? Character.toUpperCase(r) : r;
        } else if (at < to - 1) {
            out[at] = out[at + 1];  //no replacement letter: the next letter is doubled over it.
        }
    }

    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        return h ^ (h >>> 16);
    }
}
