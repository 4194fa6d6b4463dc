/*
 * Plays the Tangle's ambient sounds on the client, driven by tick once per client tick. The state
 * is static and shared. Each tick recomputes truth, which both the event spacing and the Drone's
 * own tick read. A hush freezes all events and dips the drone. A silence holds one pending event
 * before it runs. A footstep run plays one step every few ticks. Losing the player or leaving the
 * Tangle calls stop, which ends the drone and clears the hush, silence, pending event and steps.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Tangle's heard things, all played locally: a drone that replaces the music for the whole stay,
 * knocks and creaks at nearby usable spots, whispers and footsteps behind the player, a distant wail,
 * and the swell that opens a hush. The drone and event spacing follow the truth value, which rises as
 * the owner (or a goat horn holder) nears the centre cell (See {@link TangleHouses#slot}).
 */
public final class TangleAmbience {

    private static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle." + name));
    }

    private static final SoundEvent DRONE = sound("drone"), CREAK = sound("creak"), KNOCK = sound("knock"),
            WHISPER = sound("whisper"), WAIL = sound("wail"), STEP = sound("step"), SWELL = sound("swell");

    /**
     * Distances in blocks from the centre cell: at TRUE_NEAR or closer truth is 1, and at TRUE_FAR
     * or farther it is 0.
     */
    private static final double TRUE_NEAR = 12, TRUE_FAR = 120;
    /**
     * Base range, in ticks, between ambient events before the truth and speed scaling in tick.
     */
    private static final int MIN_GAP = 160, MAX_GAP = 500;
    private static final RandomSource RANDOM = RandomSource.create();

    private static @Nullable Drone drone;
    private static int hush;
    private static float truth;

    private static int gap = MIN_GAP;
    private static int silence;
    private static @Nullable Runnable pending;
    private static int steps, stepGap;
    private static double stepDistance;
    private static float stepAngle;

    private TangleAmbience() {}

    public static void init() {
        TestTriggers.register("tangle_knock", c -> knock(c));
        TestTriggers.register("tangle_steps", c -> steps());
        TestTriggers.register("tangle_whisper", c -> whisper(c));
        TestTriggers.register("tangle_wail", c -> wail(c));
        TestTriggers.register("tangle_swell", c -> hush(100));
    }

    /**
     * Quiets the drone and holds back ambient events for {@code ticks} plus 100 more; the swell plays
     * when a hush begins.
     */
    public static void hush(int ticks) {
        Minecraft client = Minecraft.getInstance();
        // The swell plays only when no hush is running, so extending a hush is silent; relative
        // mode plays it at the listener.
        if (hush <= 0 && client.player != null) playAt(client, SWELL, client.player.getEyePosition(), 0.7F, 1.0F, true);
        // Math.max keeps a shorter request from cutting a longer hush; for example, hush(100)
        // yields 200 ticks unless more were already left.
        hush = Math.max(hush, ticks + 100);
        // Clearing steps ends any footfall run that is in progress.
        steps = 0;
    }

    public static void tick(Minecraft client) {
        if (client.player == null || !TangleShadows.inTangle(client.level)) {
            stop(client);
            return;
        }
        // Returning before any counter changes freezes every timer while the game is paused.
        if (client.isPaused()) return;
        client.getMusicManager().stopPlaying();
        truth = truth(client);
        // The drone is recreated whenever the sound manager reports it stopped, so it survives
        // being cut off.
        if (drone == null || drone.isStopped()) {
            drone = new Drone();
            client.getSoundManager().play(drone);
        }
        // During a hush, footsteps, the silence and the gap all stay frozen.
        if (hush > 0) { hush--; return; }
        tickSteps(client);
        if (silence > 0) {
            if (--silence == 0 && pending != null) {
                pending.run();
                pending = null;
            }
            return;
        }
        if (--gap > 0) return;
        // The base is 160 to 499 ticks, multiplied by 1 + 2 × truth. For example, a base of 300
        // becomes 300 at truth 0 and 900 at truth 1, before dividing by DebugHud.SPEED.
        gap = (int) ((MIN_GAP + RANDOM.nextInt(MAX_GAP - MIN_GAP)) * (1 + 2 * truth) / DebugHud.SPEED);
        // Weights out of ten: knock 3, steps 2, whisper 2, wail 1 and creak 2, with 8 and 9
        // falling to default.
        Runnable event = switch (RANDOM.nextInt(10)) {
            case 0, 1, 2 -> () -> knock(client);
            case 3, 4 -> TangleAmbience::steps;
            case 5, 6 -> () -> whisper(client);
            case 7 -> () -> wail(client);
            default -> () -> creak(client);
        };
        // One event in three plays at once; the rest wait out a short silence first
        if (RANDOM.nextInt(3) == 0) {
            event.run();
        } else {
            pending = event;
            // The wait is 50 to 119 ticks, during which the drone dips to its silence level.
            silence = 50 + RANDOM.nextInt(70);
        }
    }

    private static float truth(Minecraft client) {
        if (TangleHouses.slot() == null) return 0;
        // Only the owner or someone holding a goat horn hears truth rise; everyone else stays at
        // 0.
        if (!client.player.getUUID().equals(TangleHouses.owner()) && !client.player.isHolding(Items.GOAT_HORN)) return 0;
        double distance = Math.sqrt(client.player.blockPosition().distSqr(TangleHouses.cellCenter(0, 0)));
        // Linear falloff, for example a distance of 66 gives 1 − 54/108 = 0.5.
        return (float) Mth.clamp(1 - (distance - TRUE_NEAR) / (TRUE_FAR - TRUE_NEAR), 0, 1);
    }

    /** A knock at a nearby usable spot, or somewhere around the player if there is none */
    private static void knock(Minecraft client) {
        Vec3 at = copyUsable(client);
        playAt(client, KNOCK, at != null ? at : around(client, 10, 20), 1, 0.85F + 0.2F * RANDOM.nextFloat(), false);
        DebugHud.event("tangle knock");
    }

    private static void creak(Minecraft client) {
        Vec3 at = copyUsable(client);
        playAt(client, CREAK, at != null ? at : around(client, 8, 18), 0.8F, 0.8F + 0.3F * RANDOM.nextFloat(), false);
    }

    private static void whisper(Minecraft client) {
        // The look vector is flattened to horizontal, turned by up to ±0.6 radians, and then
        // negated and scaled to 1.5–2.5 blocks. This places the whisper behind the player's eyes.
        Vec3 back = client.player.getLookAngle().multiply(1, 0, 1).normalize().yRot((RANDOM.nextFloat() - 0.5F) * 1.2F)
                .scale(-(1.5 + RANDOM.nextDouble()));
        playAt(client, WHISPER, client.player.getEyePosition().add(back), 0.35F, 0.8F + 0.25F * RANDOM.nextFloat(), false);
        DebugHud.event("tangle whisper");
    }

    private static void wail(Minecraft client) {
        playAt(client, WAIL, around(client, 30, 48), 1, 0.85F + 0.2F * RANDOM.nextFloat(), false);
    }

    /** Footfalls behind the player that close in with each step, stopping at three blocks */
    private static void steps() {
        // A run has 5 to 9 steps, starts 14 to 19 blocks away, and keeps a fixed offset of up to
        // ±0.7 radians from straight behind.
        steps = 5 + RANDOM.nextInt(5);
        // A zero gap makes the first step sound on the next active tick.
        stepGap = 0;
        stepDistance = 14 + RANDOM.nextInt(6);
        stepAngle = (RANDOM.nextFloat() - 0.5F) * 1.4F;
    }

    private static void tickSteps(Minecraft client) {
        if (steps <= 0 || --stepGap > 0) return;
        // Each step is placed relative to the player's current facing, so the sound follows the
        // player as they turn.
        Vec3 back = client.player.getLookAngle().multiply(1, 0, 1).normalize().yRot(stepAngle).scale(-stepDistance);
        playAt(client, STEP, client.player.position().add(back), 0.9F, 0.9F + 0.15F * RANDOM.nextFloat(), false);
        // The distance closes 1.6 blocks per step: 14, 12.4, 10.8 and so on, never below 3.
        stepDistance = Math.max(3, stepDistance - 1.6);
        // Steps land 9 to 12 ticks apart.
        stepGap = 9 + RANDOM.nextInt(4);
        steps--;
    }

    private static @Nullable Vec3 copyUsable(Minecraft client) {
        var usables = TangleHouses.usables(client.player.position(), 24);
        // Spots nearer than 8 blocks are dropped, so the sound never comes from right beside the
        // player.
        usables.removeIf(u -> u.pos().closerThan(client.player.position(), 8));
        // A null result makes knock and creak fall back to a random point from around.
        return usables.isEmpty() ? null : usables.get(RANDOM.nextInt(usables.size())).pos();
    }

    private static Vec3 around(Minecraft client, double near, double far) {
        double distance = near + RANDOM.nextDouble() * (far - near);
        float angle = RANDOM.nextFloat() * Mth.TWO_PI;
        // The point sits on a random bearing, 1 to 3 blocks above the player's feet.
        return client.player.position().add(Mth.cos(angle) * distance, 1 + RANDOM.nextInt(3), Mth.sin(angle) * distance);
    }

    private static void playAt(Minecraft client, SoundEvent sound, Vec3 at, float volume, float pitch, boolean relative) {
        // Relative sounds sit at 0,0,0 with no attenuation and play at the listener at full
        // volume. The others are placed in the world with linear falloff.
        client.getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), SoundSource.AMBIENT, volume, pitch,
                SoundInstance.createUnseededRandom(), false, 0,
                relative ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR,
                relative ? 0 : at.x, relative ? 0 : at.y, relative ? 0 : at.z, relative));
    }

    private static void stop(Minecraft client) {
        if (drone != null) {
            client.getSoundManager().stop(drone);
            drone = null;
        }
        // The gap and truth are left as they are; only the drone and the event state are reset.
        hush = 0;
        silence = 0;
        pending = null;
        steps = 0;
    }

    /** The looping drone: relative to the listener, quieted during a hush or silence, softer and higher as truth rises */
    private static final class Drone extends AbstractTickableSoundInstance {
        private float level = 0.01F;
        private int age;

        Drone() {
            super(DRONE, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            volume = 0.01F;
            looping = true;
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            age++;
            // Targets are 0.02 in a hush, 0.08 in a silence, and otherwise between 0.9 at truth 0
            // and 0.4 at truth 1.
            float target = hush > 0 ? 0.02F : silence > 0 ? 0.08F : 0.9F - 0.5F * truth;
            // The level closes 8% of the distance per tick when falling but only 1% when rising.
            // The drone therefore drops quickly and swells back slowly.
            level += (target - level) * (target < level ? 0.08F : 0.01F);
            // At truth 0 the pitch drifts between 0.82 and 0.88; it moves toward 1 as truth rises.
            pitch = Mth.lerp(truth, 0.85F + 0.03F * Mth.sin(age * 0.013F), 1);
            // The floor keeps the volume above zero even if the level undershoots.
            volume = Math.max(0.001F, level);
        }
    }
}
