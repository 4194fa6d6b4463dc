/*
 * Holds the tuning numbers that the anchor trackers read; none of them changes at run time. Body
 * reads the hunger, health, damage, running and eating values once per 20-tick pass, so a
 * per-second value there is applied once per pass. A ceiling bounds only the rise from its own
 * trigger, so several triggers together can push distress past any one ceiling.
 */
package dev.qualeza.mindworks.anchor;

/**
 * Tuning numbers for the anchor tracks, kept in one place.
 *
 * A {@code *_CEILING} caps how far its one trigger can raise a value, not the value overall.
 */
public final class Balance {
    /**
     * The private constructor stops instances, because the class holds only static constants.
     */
    private Balance() {}

    public static final float DISTRESS_DECAY = 0.01F;
    public static final float DISTRESS_DRIFT_FACTOR = 4.0F;
    public static final float RESIDUAL_DRIFT = 0.25F;
    public static final float FRIEND_SEVERITY_DAMPING = 0.3F;
    public static final float EXTRA_FRIEND_WEIGHT = 0.2F;
    public static final float MAX_FRIEND_ANCHORS = 1.7F;
    public static final float MAX_RELIEF_PER_SECOND = 0.00075F;

    public static final float PET_WITH_FRIENDS = 0.5F;

    public static final float CALM_DECAY = 0.005F;
    public static final float CALM_WEIGHT = 0.6F;
    public static final float CALM_DISTRESS_RELIEF = 0.01F;
    public static final float CALM_FISH = 0.25F;
    public static final float CALM_BRED = 0.2F;
    public static final float CALM_CROP = 0.03F;

    public static final float CALM_CROP_CEILING = 0.6F;
    public static final float CALM_PLANT = 0.02F;

    public static final float CALM_PLANT_CEILING = 0.5F;
    public static final float COMBAT_PER_HEART = 0.004F;

    public static final float COMBAT_CEILING = 0.25F;
    public static final float DEEP_ALONE_PER_SECOND = 0.01F;

    public static final float DEEP_ALONE_CEILING = 0.3F;
    public static final float CALM_RECORD = 0.4F;
    /**
     * At the server's 20 ticks per second, 1200 ticks is one minute, 600 is thirty seconds and 200
     * is ten.
     */
    public static final int CALM_RECORD_COOLDOWN_TICKS = 1200;
    public static final float CALM_NOTE = 0.02F;
    public static final float CALM_NOTE_CEILING = 0.3F;
    public static final int CAMPFIRE_RANGE = 4;

    public static final float CAMPFIRE_PER_SECOND = 0.03F;
    public static final float CAMPFIRE_CEILING = 0.6F;
    public static final float SLEEP_RELIEF_SECONDS = 60.0F;

    public static final float SLEEP_CALM = 0.5F;
    public static final float ECHO_CALM = 0.15F;
    public static final int ECHO_CALM_MIN_TICKS = 1200;
    public static final float ECHO_PET_CALM = 0.2F;

    public static final int ECHO_PET_MIN_TICKS = 400;
    public static final float CAUGHT_BREATH_CALM = 0.08F;
    public static final int CAUGHT_BREATH_MIN_TICKS = 600;
    public static final float PHOTO_LOOK_CALM = 0.12F;

    public static final int PHOTO_LOOK_MIN_TICKS = 600;
    public static final float PET_PHOTO_LOOK_CALM = 0.18F;

    public static final float WATCHER_GONE_CALM = 0.1F;

    public static final int WATCHER_GONE_MIN_TICKS = 1200;
    public static final float CLARITY_RELIEF = 0.15F;

    public static final int CLARITY_MIN_TICKS = 400;
    public static final float THUNDER = 0.12F;

    public static final int THUNDER_MIN_TICKS = 200;
    public static final float SONG_CALM = 0.15F;

    public static final float SONG_CEILING = 0.4F;
    public static final int SONG_MIN_TICKS = 300;
    public static final float SCARY_SONG = 0.05F;

    public static final float COMFORT_PER_SECOND = 0.012F;
    public static final float COMFORT_CEILING = 0.35F;
    public static final float HARM_PER_DAMAGE = 0.05F;

    public static final float HARM_MAX_PER_HIT = 0.25F;
    public static final float HARM_DEATH = 0.5F;
    public static final float HARM_STRANGER_WEIGHT = 0.5F;

    public static final float HARM_EASED = 0.15F;
    public static final float HARM_EASED_OWN_KILL = 0.3F;
    public static final int SEPARATION_NEAR_SECONDS = 30;
    public static final float SEPARATION_LEAVE = 0.15F;

    public static final int SEPARATION_SECONDS = 60;
    public static final float SEPARATION_PER_SECOND = 0.015F;
    public static final float SEPARATION_CEILING = 0.3F;
    public static final float SEPARATION_RETURN = 0.1F;
    public static final float PET_BASE_BOND = 0.1F;

    public static final float PET_ANCHOR_WEIGHT = 0.5F;
    public static final float PET_MAX_ANCHORS = 0.5F;
    public static final float PET_MULTIPLAYER = 0.6F;
    public static final float PET_EXTRA_WEIGHT = 0.1F;
    public static final float PET_DAILY_GAIN = 0.05F;

    public static final float PET_NEGLECT_PER_DAY = 0.1F;
    public static final int PET_COOLDOWN_TICKS = 2400;
    public static final float PET_RELIEF_SECONDS = 1.0F;

    public static final float PET_RELIEF_BOND_SECONDS = 4.0F;

    public static final float PET_DISTRESS_RELIEF = 0.15F;
    public static final float GRIEF_DISTRESS = 0.5F;

    public static final float GRIEF_BOND_DISTRESS = 0.5F;
    public static final float GRIEF_SECONDS = 60.0F;
    public static final float GRIEF_BOND_SECONDS = 240.0F;
    public static final int DARK_LIGHT = 2;

    public static final float DARK_PER_SECOND = 0.02F;
    public static final float DARK_CEILING = 0.4F;
    public static final int PIT_DEPTH = 5;

    public static final float PIT_PER_SECOND = 0.025F;
    public static final float PIT_CEILING = 0.4F;
    public static final long SUNDOWN_FROM = 12000L;

    public static final long SUNDOWN_TO = 18000L;
    public static final int SUNDOWN_SAFE_LIGHT = 12;

    public static final float SUNDOWN_PER_SECOND = 0.015F;
    public static final float SUNDOWN_CEILING = 0.3F;
    public static final float NETHER_PER_SECOND = 0.02F;
    public static final float NETHER_CEILING = 0.35F;
    public static final float SHADOW_PUSH = 0.3F;

    public static final int SHADOW_PUSH_MIN_TICKS = 200;
    public static final float SHADOW_SEEN = 0.05F;

    public static final int SHADOW_SEEN_MIN_TICKS = 60;
    public static final float CHEST_RATTLE = 0.08F;

    public static final int CHEST_RATTLE_MIN_TICKS = 600;
    public static final float SHADOW_NEAR_PER_SECOND = 0.03F;

    public static final float SHADOW_NEAR_CEILING = 0.6F;
    public static final int SHADOW_NEAR_MIN_TICKS = 15;
    /** Food level below which hunger presses. */
    public static final int HUNGRY_FOOD = 6;

    /**
     * The hunger check uses a strict less-than, so food 1 to 5 adds this each pass, up to
     * HUNGRY_CEILING, while food 6 adds nothing.
     */
    public static final float HUNGRY_PER_SECOND = 0.015F;
    public static final float HUNGRY_CEILING = 0.3F;
    /**
     * At food 0 or below, Body applies the starving rate and ceiling in place of the hungry ones.
     * They are not added on top, so an empty bar presses at 0.03 a pass toward 0.5.
     */
    public static final float STARVING_PER_SECOND = 0.03F;
    public static final float STARVING_CEILING = 0.5F;
    /**
     * Low health is inclusive: health 6.0 or below counts, which is three hearts. At 6.5, both
     * this rate and the low-health flag stay off.
     */
    public static final float LOW_HEALTH = 6.0F;
    public static final float LOW_HEALTH_PER_SECOND = 0.015F;
    public static final float LOW_HEALTH_CEILING = 0.3F;
    /**
     * Damage raises distress by damage times this rate, capped at HURT_MAX. For example, 4 damage
     * gives 0.1, 6 damage reaches 0.15, and 20 damage still gives 0.15. Blocked hits, hits of zero
     * and starvation damage add nothing.
     */
    public static final float HURT_PER_DAMAGE = 0.025F;
    public static final float HURT_MAX = 0.15F;
    /**
     * Counts one-second samples in a row that are sprinting and cover RUN_DISTANCE. One short or
     * non-sprinting sample resets the count to zero. The first sample after joining has no earlier
     * position, so it cannot count.
     */
    public static final int RUN_SECONDS = 3;
    /** Horizontal blocks covered in one second that count as running. */
    public static final double RUN_DISTANCE = 4.0;

    /**
     * Relief is given on the RUN_SECONDS-th sample and on each sample after it. Five straight
     * running seconds therefore give three reliefs of 0.015, which is 0.045 in all.
     */
    public static final float RUN_RELIEF_PER_SECOND = 0.015F;
    /**
     * Eating relieves the food levels gained since the last sample times this rate. A gain of 3
     * gives 0.09, and a gain of 7 would give 0.21 but is capped to 0.2 by EAT_RELIEF_MAX. Nothing
     * is relieved on Peaceful, or on the first reading after joining or respawning, because no
     * earlier level is stored then.
     */
    public static final float EAT_RELIEF_PER_FOOD = 0.03F;

    public static final float EAT_RELIEF_MAX = 0.2F;
}
