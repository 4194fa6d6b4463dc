package dev.qualeza.mindworks.anchor;

/**
 * The anchor system's arithmetic, pure and dependency-free.
 *
 * <p>Severity rises with drift and distress; support from friends, pets and calm slows the rise
 * and allows a capped recovery, which never goes below the floor kept from the peak.
 */
public final class StabilityModel {
    /** Severity falls at most this much per step. */
    private static final float MAX_RECOVERY = 0.00075F;

    /** How much each additional friend counts for. */
    private static final float EXTRA_FRIEND_WEIGHT = 0.2F;

    /** The smallest share of drift that support cannot remove. */
    private static final float RESIDUAL_DRIFT = 0.25F;

    /** How strongly distress adds to drift. */
    private static final float DISTRESS_AMPLIFICATION = 4.0F;

    private StabilityModel() {
    }

    /**
     * Total support: friends, pets (counting half when any friend is present) and calm.
     *
     * @param people   friends nearby
     * @param pets     pet anchors
     * @param calm     current calm
     * @param severity current severity
     */
    public static float support(int people, float pets, float calm, float severity) {
        // Example: 2 friends at severity 0, pets 0.4 and calm 0.5 give 1.2 + 0.2 + 0.3 = 1.7.
        float petMultiplier = people > 0 ? 0.5F : 1.0F;
        return friendAnchors(people, severity) + petMultiplier * pets + 0.6F * calm;
    }

    /**
     * Friend anchors: {@code min(1 + 0.2 × (people − 1), 1.7)}, weakened by up to 30% as severity
     * rises.
     */
    public static float friendAnchors(int people, float severity) {
        if (people <= 0) {
            return 0F;
        }
        // The cap is reached at 5 friends (1 + 0.8 clamps to 1.7). Example: 3 friends at severity
        // 0.5 give 1.4 × 0.85 = 1.19.
        return Math.min(1F + EXTRA_FRIEND_WEIGHT * (people - 1), 1.7F) * (1F - 0.3F * severity);
    }

    /** Severity change for one step: up with {@code drift} and distress, down with support, capped. */
    public static float delta(float severity, float drift, float anchorRelief, float support, float distress) {
        // Support above 0.75 no longer lowers the rise. Example: drift 0.001, support 1.19 and
        // distress 0.1 give 0.001 × (0.25 + 0.4) = 0.00065.
        float up = drift * (Math.max(RESIDUAL_DRIFT, 1F - support) + DISTRESS_AMPLIFICATION * distress);
        // At distress 1 there is no recovery at all.
        float down = Math.min(anchorRelief * support * severity * (1F - distress), MAX_RECOVERY);
        return up - down;
    }

    /**
     * Applies one step's delta to severity, clamped to 0–1. Growth is not held back; a decrease
     * stops at the floor (or the current value, if already below it).
     */
    public static float apply(float current, float floor, float delta) {
        float next = current + delta;
        if (delta < 0F) {
            // Example: current 0.5, floor 0.4 and delta −0.2 stop at 0.4. With current 0.3,
            // already under that floor, the value stays 0.3.
            next = Math.max(next, Math.min(current, floor));
        }
        return Math.clamp(next, 0F, 1F);
    }

    /** The recovery floor: the retained share of the peak. */
    public static float floor(float peak, float retention) {
        return peak * retention;
    }

    /** Distress decays by 0.01 per step, faster with calm. */
    public static float decayDistress(float distress, float calm) {
        // Full calm doubles the decay to 0.02 per step.
        return Math.max(0F, distress - 0.01F - 0.01F * calm);
    }

    /** Calm decays by 0.005 per step. */
    public static float decayCalm(float calm) {
        return Math.max(0F, calm - 0.005F);
    }

    /**
     * Raises a value by {@code amount} (capped at 1) only while it is below {@code ceiling}.
     */
    public static float raiseTo(float value, float amount, float ceiling) {
        // The result is not clamped to the ceiling: 0.29 + 0.015 gives 0.305, so it can overshoot
        // by one step.
        return value < ceiling ? Math.min(1F, value + amount) : value;
    }

    /** How much one pet anchors: half of its bond. */
    public static float petWeight(float bond) {
        return 0.5F * bond;
    }

    /**
     * All pets together: the best one plus a tenth of the rest, capped at 0.5.
     */
    public static float petAnchors(float... weights) {
        float best = 0F;
        float rest = 0F;
        for (float weight : weights) {
            // min plus max equals the sum of the two, so rest ends as the sum of all but the
            // largest, in any order. Example: 0.4, 0.3 and 0.2 give 0.4 + 0.05 = 0.45.
            rest += Math.min(best, weight);
            best = Math.max(best, weight);
        }
        return Math.min(best + 0.1F * rest, 0.5F);
    }

    /**
     * Pet bond after absence: −0.1 for every day beyond the first, never below 0.1.
     */
    public static float bond(float bond, long daysAbsent) {
        // An absence of 0 or 1 days costs nothing; 4 days cost 0.3.
        return Math.max(0.1F, bond - 0.1F * Math.max(0L, daysAbsent - 1L));
    }

    /** Seconds of petting, from 1 up to 5 with full bond. */
    public static float pettingSeconds(float bond) {
        return 1F + 4F * bond;
    }

    /**
     * Ranges from 0.5 at no bond to 1 at full bond.
     */
    public static float griefDistress(float bond) {
        return 0.5F + 0.5F * bond;
    }

    /**
     * Ranges from 60 seconds at no bond to 300 at full bond.
     */
    public static float griefSeconds(float bond) {
        return 60F + 240F * bond;
    }
}
