package dev.qualeza.mindworks.dementia.voice;

import net.minecraft.util.RandomSource;

/**
 * Revoices recorded speech as a whisper of itself. The utterance is
 * sometimes played backwards, whole or run by run; each frame is then
 * rebuilt from the voice's own LPC envelope, noise-excited (the vowels and
 * shapes without any of the voicing), with a highpassed slice of the input
 * mixed back on top.
 *
 * <p>Not a synthesiser: nothing is generated from words; the output is shaped
 * entirely by the player's own recorded voice.
 */
final class Whisperer {

    private Whisperer() {}

    private static final int WINDOW = 960;           // 20 ms at 48 kHz
    /**
     * A periodic Hann window at 50% overlap sums to exactly 1, so the overlapped frames rebuild an
     * even level.
     */
    private static final int HOP = WINDOW / 2;       // 50% overlap, Hann window
    private static final int ORDER = 24;             // LPC order: formants + tilt

    /** Level of the highpassed input mixed over the noise-excited voice. */
    private static final float AIR = 0.12f;
    /** Whisper level in the 15-bit VoiceChat range. */
    private static final double LEVEL = 6500.0;
    /** Per-utterance probability of playing the whole utterance backwards. */
    private static final float BACKWARDS = 0.3f;
    /** Per-utterance probability of playing each voiced run backwards instead. */
    private static final float WORDS_BACKWARDS = 0.3f;
    /** RMS under which a block counts as a pause. */
    private static final double PAUSE = 400.0;
    /** 30 ms blocks: the phrase scrambling window. */
    private static final int PAUSE_FRAMES = 1440;

    /**
     * Whispers one utterance (48 kHz mono). Besides the noise excitation, a
     * roll may reverse the whole utterance or its voiced runs.
     */
    static short[] whisper(short[] voice, RandomSource random) {
        // Sometimes play it backwards, whole or run by run
        float roll = random.nextFloat();
        float[] in = new float[voice.length];
        for (int i = 0; i < voice.length; i++) in[i] = voice[i];
        // A roll below 0.3 reverses everything and 0.3..0.6 reverses each loud run. The remaining
        // 40% stays forward.
        if (roll < BACKWARDS) {
            reverse(in, 0, in.length);
        } else if (roll < BACKWARDS + WORDS_BACKWARDS) {
            wordsBackwards(in);
        }

        // Windows must fit inside the input, so the overlap-add writes only below in.length. The
        // extra WINDOW is slack.
        float[] out = new float[in.length + WINDOW];
        float[] window = new float[WINDOW];
        for (int i = 0; i < WINDOW; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / WINDOW));
        }

        double[] frame = new double[WINDOW];
        // Excitation synthesis keeps its AR history across frames so the
        // whisper does not click at frame boundaries.
        double[] memory = new double[ORDER];

        // Phrases are whole 960-sample frames, so windows tile exactly. A 30-frame phrase gives
        // starts 0..27840, and the first and last 480 samples lie under a single half window,
        // fading in and out.
        for (int start = 0; start + WINDOW <= in.length; start += HOP) {
            // Pre-emphasis flattens the spectral tilt LPC otherwise chases
            for (int i = 0; i < WINDOW; i++) {
                // The previous sample comes from the raw input, so pre-emphasis runs across window
                // boundaries. Only sample 0 uses zero.
                double prev = (start + i) > 0 ? in[start + i - 1] : 0.0;
                frame[i] = (in[start + i] - 0.9 * prev) * window[i];
            }

            // Autocorrelation at lags 0..24 over the windowed frame.
            double[] r = new double[ORDER + 1];
            for (int k = 0; k <= ORDER; k++) {
                for (int i = k; i < WINDOW; i++) {
                    r[k] += frame[i] * frame[i - k];
                }
            }
            if (r[0] < 1e-3) {
                // Skipping leaves memory untouched, so the next voiced frame resumes from older
                // history.
                continue; // near-silent frame: nothing to synthesize
            }
            r[0] *= 1.0001; // white-noise floor keeps the envelope well-conditioned

            double[] a = new double[ORDER + 1];
            double error = levinson(r, a);
            // Residual energy over 960 samples, turned into the per-sample RMS of the noise
            // excitation.
            double gain = Math.sqrt(Math.max(error, 0.0) / WINDOW);

            // Synthesize: white noise through the inverse filter 1/A(z)
            for (int i = 0; i < WINDOW; i++) {
                double y = random.nextGaussian() * gain;
                for (int k = 1; k <= ORDER; k++) {
                    // y[n] = e[n] − Σ a[k]·y[n−k], with memory[0] the newest output.
                    y -= a[k] * memory[k - 1];
                }
                System.arraycopy(memory, 0, memory, 1, ORDER - 1);
                memory[0] = y;
                out[start + i] += (float) (y * window[i]);
            }
        }

        // Mix back a highpassed slice of the input. LPC spends most of its
        // order on the strong low formants, so the fricatives and sibilants
        // (the "sss" that makes speech intelligible) survive mostly here.
        float[] mixed = new float[in.length];
        float low = 0;
        double sum = 0;
        for (int i = 0; i < in.length; i++) {
            // A coefficient of 0.08 at 48 kHz puts the corner near 640 Hz. in − low keeps what
            // lies above it.
            low += (in[i] - low) * 0.08f;   // one-pole lowpass
            mixed[i] = out[i] + (in[i] - low) * AIR;
            sum += mixed[i] * mixed[i];
        }
        // Normalize to a whisper's level, keeping silence silent
        double rms = Math.sqrt(sum / Math.max(1, in.length));
        // A mixed RMS under 1 counts as silence, and the output is all zeros.
        double scale = rms < 1.0 ? 0.0 : LEVEL / rms;

        short[] result = new short[in.length];
        for (int i = 0; i < in.length; i++) {
            // tanh soft-limits: a sample at three times the 6500 RMS (19500) comes out near 17400,
            // and nothing exceeds 32000.
            result[i] = (short) (32000.0 * Math.tanh(mixed[i] * scale / 32000.0));
        }
        return result;
    }

    /** Levinson-Durbin: fills a with the prediction polynomial, returns the
     *  residual energy. */
    private static double levinson(double[] r, double[] a) {
        a[0] = 1.0;
        double error = r[0];
        double[] tmp = new double[a.length];
        for (int i = 1; i < a.length; i++) {
            double acc = r[i];
            for (int j = 1; j < i; j++) {
                acc += a[j] * r[i - j];
            }
            // k is the reflection coefficient; |k| ≥ 1 drives error to zero or below.
            double k = -acc / error;
            System.arraycopy(a, 0, tmp, 0, a.length);
            for (int j = 1; j < i; j++) {
                a[j] = tmp[j] + k * tmp[i - j];
            }
            a[i] = k;
            error *= (1.0 - k * k);
            if (error <= 0) {
                // The gain then becomes 0, so this frame's noise excitation is silent.
                return 0.0; // numerically unstable: no residual left
            }
        }
        return error;
    }

    /**
     * Phrase scrambling: the utterance is scanned in 30 ms blocks, and each
     * run of consecutive loud blocks is reversed in place. Pause blocks
     * themselves are untouched.
     */
    private static void wordsBackwards(float[] in) {
        int from = -1;
        for (int start = 0; start < in.length; start += PAUSE_FRAMES) {
            int end = Math.min(in.length, start + PAUSE_FRAMES);
            double sum = 0;
            for (int i = start; i < end; i++) sum += in[i] * in[i];
            // The last block may be short but is never empty, since start < in.length.
            boolean loud = Math.sqrt(sum / (end - start)) > PAUSE;
            if (loud && from < 0) {
                from = start;
            } else if (!loud && from >= 0) {
                // The reversal spans whole blocks, from the first loud block to the start of the
                // next quiet one.
                reverse(in, from, start);
                from = -1;
            }
        }
        // A run still open at the end is reversed through to the last sample.
        if (from >= 0) {
            reverse(in, from, in.length);
        }
    }

    /**
     * Reverses the half-open range [from, to).
     */
    private static void reverse(float[] x, int from, int to) {
        int j = to - 1;
        for (int i = from; i < j; i++, j--) {
            float t = x[i];
            x[i] = x[j];
            x[j] = t;
        }
    }
}
