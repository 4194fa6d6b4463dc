/*
 * Runs the client-side dementia echoes once per tick. tick() clears its state when the level
 * changes, runs delayed actions, and advances live echo entities. It then counts down a cooldown
 * for each echo kind; when one runs out, it draws on EchoMemory's remembered events and path
 * samples to make a sound echo, ghost blocks or a replay of the player. Cooldowns get shorter with
 * higher severity, at the critical stage, with debug speed and during a random surge. Replays are
 * tracked in ECHOES under their client-only entity ids, so updateEchoes can move and fade them and
 * alpha() can give the renderer their transparency.
 */
package dev.qualeza.mindworks.dementia.client.echo;

import dev.qualeza.mindworks.client.Awareness;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.client.shadow.GhostBlocks;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.entity.ShadowEntity;
import dev.qualeza.mindworks.net.StressPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Echoes of the past, gated by dementia severity: remembered interaction sounds and footsteps,
 * blocks you once broke briefly reappearing, and replays of your own walked path. At the critical
 * stage the pace doubles and more replays of "you" can appear at once.
 *
 * <p>All playback is local to the client; echo entities are added to the client world only.
 * Echoes dissolve when the player comes close.
 */
public final class EchoDirector {
    private EchoDirector() {}

    private static float severity() {
        return ClientMindState.severity(MindworksDementia.ILLNESS_ID);
    }

    /**
     * Severity gates for each echo kind: sounds from 0.30, ghost blocks from 0.50, replays of
     * "you" from 0.70. Below the sound gate, tick fades out every live echo and does nothing else.
     */
    private static final float SOUND_FROM = 0.30F;
    private static final float PLACE_FROM = 0.50F;
    private static final float SELF_FROM = 0.70F;

    private static final int DEBUG_SPEED = DebugHud.SPEED;
    private static final int CRITICAL_SPEED = 2;
    private static final int MAX_ECHOES = 1;
    private static final int MAX_ECHOES_CRITICAL = 3;

    private static final float SURGE_FROM = 0.75F;
    private static final int SURGE_CHECK = 600;
    private static final float SURGE_CHANCE = 0.08F;

    /**
     * One minute in wall-clock milliseconds, divided by the debug speed so that every age
     * threshold shrinks with it. At speed 1, SOUND_MIN_AGE is 300,000 ms.
     */
    private static final long MINUTE_MS = 60_000L / DEBUG_SPEED;
    private static final long SOUND_MIN_AGE = 5 * MINUTE_MS;
    private static final long PLACE_MIN_AGE = 10 * MINUTE_MS;
    private static final long SELF_MIN_AGE = 10 * MINUTE_MS;
    private static final long RECENT = 30 * MINUTE_MS;
    /**
     * Samples more than 1.5 s apart count as a break in the path. Footsteps, contiguous() and
     * segment building all stop at such a break.
     */
    private static final long GAP_MS = 1500;
    private static final double SOUND_RANGE = 16;
    private static final double STEP_RANGE = 12;
    private static final double PLACE_RANGE = 24;
    private static final double PLACE_MIN_DISTANCE = 6;
    private static final double SELF_RANGE = 32;
    private static final double SELF_MIN_DISTANCE = 6;
    private static final double SELF_MAX_DY = 12;
    private static final double DISSOLVE_DISTANCE = 4;
    private static final int FADE_TICKS = 30;
    private static final int DISSOLVE_TICKS = 10;
    private static final int OWN_ACTION_DELAY = 60;
    private static final int REMEMBER_TICKS = 60;
    /**
     * Cosine of 20 degrees, about 0.94. isWatched needs the view direction to be within 20 degrees
     * of the echo's eyes.
     */
    private static final double WATCH_DOT = Math.cos(Math.toRadians(20));

    /** Client-only entity ids count down from here, far below ordinary ids. */
    private static final int MIN_ID = -1296367616;

    /**
     * State for one live replay. calm is set when any sample in the segment was fishing, and only
     * calm echoes can be "remembered".
     */
    private static final class Echo {
        final ShadowEntity entity;
        final List<EchoMemory.Sample> segment;
        final boolean recent;
        final boolean calm;
        /**
         * Advances 0.1 per tick, so each sample is shown for ten ticks.
         */
        float index;        // continuous position in the segment, for interpolation
        int lastSample = -1;
        int loopsLeft;      // critical-stage echoes loop a few times before fading out
        int age;
        /**
         * fadeOut counts down to removal; fadeTotal keeps its starting value so alpha() can scale
         * the fade.
         */
        int fadeOut = -1;   // >= 0 means dissolving
        int fadeTotal = FADE_TICKS;
        int watched;        // ticks spent looking at a calm echo
        boolean remembered;

        Echo(ShadowEntity entity, List<EchoMemory.Sample> segment, boolean recent, int loops) {
            this.entity = entity;
            this.segment = segment;
            this.recent = recent;
            this.calm = segment.stream().anyMatch(s -> s.has(EchoMemory.FISHING));
            this.loopsLeft = loops;
        }
    }

    /**
     * Keyed by entity id so alpha() can find the echo from the entity being rendered.
     */
    private static final Map<Integer, Echo> ECHOES = new HashMap<>();
    private static final List<Scheduled> SCHEDULED = new ArrayList<>();
    private static ClientLevel world;
    private static int nextId = MIN_ID;
    private static int ticks;
    /**
     * Delays in ticks before the first echo of each kind. These are static and are not reset when
     * the level changes.
     */
    private static int soundCooldown = 600;
    private static int placeCooldown = 1200;
    private static int selfCooldown = 900;
    /**
     * Pace multiplier, 1 outside a surge.
     */
    private static int surge = 1;
    private static int surgeLeft;
    private static int surgeCheck = SURGE_CHECK;

    public static void tick(Minecraft client) {
        // A new level, or none, drops the tracked echoes and pending actions, because their
        // entities and positions belonged to the old client level.
        if (client.level != world) {
            ECHOES.clear();
            SCHEDULED.clear();
            world = client.level;
        }
        LocalPlayer player = client.player;
        // Paused time doesn't advance ticks, so scheduled delays and animation only count unpaused
        // ticks.
        if (player == null || world == null || client.isPaused()) return;
        ticks++;
        runScheduled();
        updateEchoes(player);

        float severity = severity();
        if (severity < SOUND_FROM) {
            // startFade ignores echoes that are already fading, so dissolves in progress keep
            // their shorter timing.
            ECHOES.values().forEach(e -> startFade(e, FADE_TICKS));
            return;
        }
        RandomSource random = world.getRandom();
        // Example: severity 0.3 gives pace 1.0, and severity 1.0 gives 0.3.
        float pace = 1.3F - severity; // lower = more frequent
        boolean critical = ClientMindState.isCritical();
        tickSurge(severity, random);
        int speed = DEBUG_SPEED * (critical ? CRITICAL_SPEED : 1) * surge;

        if (--soundCooldown <= 0) {
            if (random.nextBoolean()) interactionEcho(player, random);
            else footstepEcho(player, random);
            // Example: severity 0.5 gives pace 0.8. A roll of 40 gives (int)(80*20*0.8) = 1280
            // ticks; at the critical stage with a threefold surge the speed is 6, so the cooldown
            // is 213 ticks.
            soundCooldown = (int) ((40 + random.nextInt(80)) * 20 * pace) / speed;
        }
        if (severity >= PLACE_FROM && --placeCooldown <= 0) {
            placeEcho(player, random);
            placeCooldown = (int) ((90 + random.nextInt(150)) * 20 * pace) / speed;
        }
        // Because && short-circuits, the self cooldown only counts down while there is room under
        // the cap: 1 echo, or 3 at the critical stage, multiplied by the surge.
        if (severity >= SELF_FROM
                && ECHOES.size() < (critical ? MAX_ECHOES_CRITICAL : MAX_ECHOES) * surge
                && --selfCooldown <= 0) {
            selfEcho(player, random, critical);
            selfCooldown = (int) ((60 + random.nextInt(120)) * 20 * pace) / speed;
        }
    }

    /** At high severity, occasionally multiplies the pace of all echo kinds for a minute or two. */
    private static void tickSurge(float severity, RandomSource random) {
        // While a surge runs, surgeCheck is frozen, so a new surge is only rolled after the
        // current one ends.
        if (surgeLeft > 0) {
            if (--surgeLeft == 0) surge = 1;
            return;
        }
        if (--surgeCheck > 0) return;
        surgeCheck = SURGE_CHECK;
        // The chance grows linearly above SURGE_FROM: severity 0.75 gives 0, 0.875 gives 0.04, and
        // 1.0 gives 0.08 per 600-tick check.
        float chance = SURGE_CHANCE * Mth.clamp((severity - SURGE_FROM) / (1 - SURGE_FROM), 0, 1);
        if (random.nextFloat() < chance) {
            // either a threefold or a sixfold surge
            startSurge(random.nextBoolean() ? 3 : 6, (60 + random.nextInt(60)) * 20);
        }
    }

    /**
     * Caps the three cooldowns so the faster pace shows at once rather than after the old, longer
     * waits. The ticks parameter is the surge duration and hides the field of the same name.
     */
    private static void startSurge(int times, int ticks) {
        surge = times;
        surgeLeft = ticks;
        soundCooldown = Math.min(soundCooldown, 20);
        placeCooldown = Math.min(placeCooldown, 40);
        selfCooldown = Math.min(selfCooldown, 40);
        DebugHud.event("echo surge x" + times);
    }

    /** "echo_surge" forces a sixfold surge now. */
    public static void init() {
        TestTriggers.register("echo_surge", client -> startSurge(6, 1200));
    }

    /** Your own interaction, repeated: at the critical stage its sound comes again a moment later. */
    static void ownAction(BlockPos pos, BlockState state) {
        SoundEvent sound = EchoSounds.interaction(state);
        if (sound == null || world == null || !ClientMindState.isCritical()) return;
        schedule(OWN_ACTION_DELAY, () -> world.playLocalSound(pos, sound, SoundSource.BLOCKS, 0.6F, 0.95F, false));
    }

    private record Scheduled(int due, Runnable action) {}

    private static void schedule(int delay, Runnable action) {
        SCHEDULED.add(new Scheduled(ticks + delay, action));
    }

    /**
     * Due entries are moved out of SCHEDULED before any of them runs. An action that schedules
     * more work therefore never changes the list during removeIf, and the new entry runs on a
     * later tick.
     */
    private static void runScheduled() {
        List<Scheduled> due = new ArrayList<>();
        SCHEDULED.removeIf(s -> s.due() <= ticks && due.add(s));
        due.forEach(s -> s.action().run());
    }

    /** Replays a remembered block interaction (a door, a chest...) near the player. */
    private static void interactionEcho(LocalPlayer player, RandomSource random) {
        // Ages compare wall-clock milliseconds with the recorded event times, not game ticks.
        long now = System.currentTimeMillis();
        List<EchoMemory.Event> candidates = EchoMemory.events().stream()
                .filter(e -> e.type() == EchoMemory.INTERACT)
                .filter(e -> now - e.time() >= SOUND_MIN_AGE)
                .filter(e -> e.pos().closerToCenterThan(player.position(), SOUND_RANGE))
                .toList();
        if (candidates.isEmpty()) return;
        EchoMemory.Event event = candidates.get(random.nextInt(candidates.size()));
        SoundEvent sound = EchoSounds.interaction(event.blockState());
        if (sound == null) return;
        world.playLocalSound(event.pos(), sound, SoundSource.BLOCKS, 0.7F, 0.95F, false);
        DebugHud.event("echo: " + event.blockState().getBlock().getName().getString() + " " + ago(event.time()));
        Awareness.notice();
    }

    /** Plays up to eight remembered footsteps from an old stretch of path, half a second apart. */
    private static void footstepEcho(LocalPlayer player, RandomSource random) {
        long now = System.currentTimeMillis();
        List<EchoMemory.Sample> samples = EchoMemory.samples();
        List<Integer> starts = new ArrayList<>();
        // Any moving sample that is old enough and within 12 blocks horizontally can start a
        // footstep run.
        for (int i = 0; i < samples.size(); i++) {
            EchoMemory.Sample s = samples.get(i);
            if (!s.has(EchoMemory.MOVING) || now - s.time() < SOUND_MIN_AGE) continue;
            if (distance(player, s) > STEP_RANGE) continue;
            starts.add(i);
        }
        if (starts.isEmpty()) return;
        int start = starts.get(random.nextInt(starts.size()));
        DebugHud.event("echo: footsteps " + ago(samples.get(start).time()));
        Awareness.notice();
        // The run stops after 8 steps, at the end of the samples, at a sample that isn't moving,
        // or at a gap over 1.5 s. Step k is scheduled k*10 ticks later, and the block under the
        // feet is sampled 0.2 below the recorded y. Its sound is looked up when the step plays.
        for (int k = 0; k < 8 && start + k < samples.size(); k++) {
            EchoMemory.Sample s = samples.get(start + k);
            if (!s.has(EchoMemory.MOVING)) break;
            if (k > 0 && s.time() - samples.get(start + k - 1).time() > GAP_MS) break;
            BlockPos ground = BlockPos.containing(s.x(), s.y() - 0.2, s.z());
            schedule(k * 10, () -> {
                SoundType sound = world.getBlockState(ground).getSoundType();
                world.playLocalSound(s.x(), s.y(), s.z(), sound.getStepSound(), SoundSource.PLAYERS,
                        sound.getVolume() * 0.2F, sound.getPitch(), false);
            });
        }
    }

    /**
     * Phantom building: briefly ghost-places blocks you once broke near the player (only where air
     * now stands), together with other breaks close to them in place and time.
     */
    private static void placeEcho(LocalPlayer player, RandomSource random) {
        long now = System.currentTimeMillis();
        List<EchoMemory.Event> breaks = EchoMemory.events().stream()
                .filter(e -> e.type() == EchoMemory.BREAK).toList();
        // Seeds must be 6 to 24 blocks from the player, measured to block centers, and the block
        // must be air now.
        List<EchoMemory.Event> candidates = breaks.stream()
                .filter(e -> now - e.time() >= PLACE_MIN_AGE)
                .filter(e -> e.pos().closerToCenterThan(player.position(), PLACE_RANGE))
                .filter(e -> !e.pos().closerToCenterThan(player.position(), PLACE_MIN_DISTANCE))
                .filter(e -> world.getBlockState(e.pos()).isAir())
                .toList();
        if (candidates.isEmpty()) return;
        EchoMemory.Event seed = candidates.get(random.nextInt(candidates.size()));
        int lifetime = (30 + random.nextInt(30)) * 20; // 30-60s in client ticks
        // One token shared by every placement in this batch.
        Object claim = new Object();
        // The cluster is every break within 4 blocks of the seed and within 3 scaled minutes of
        // it, placed in order of increasing Y. Only placements that placeQuietly accepts are
        // counted.
        long placed = breaks.stream() // bottom-up
                .filter(e -> e.pos().closerThan(seed.pos(), 4) && Math.abs(e.time() - seed.time()) <= 3 * MINUTE_MS)
                .sorted(Comparator.comparingInt(e -> e.pos().getY()))
                .filter(e -> GhostBlocks.placeQuietly(world, e.pos(), e.blockState(), lifetime, claim))
                .count();
        DebugHud.event("echo: " + placed + " broken blocks back " + ago(seed.time()));
    }

    /**
     * Replays "you": weight-samples a contiguous stretch of your own remembered path, favoring
     * older and busier segments, and walks an echo entity along it.
     */
    private static void selfEcho(LocalPlayer player, RandomSource random, boolean critical) {
        long now = System.currentTimeMillis();
        List<EchoMemory.Sample> samples = EchoMemory.samples();
        int minLength = critical ? 6 : 12;
        List<Integer> starts = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        float total = 0;
        // The bound i + minLength < size lets contiguous() read index start + minLength without
        // going past the list.
        for (int i = 0; i + minLength < samples.size(); i++) {
            EchoMemory.Sample s = samples.get(i);
            double d = distance(player, s);
            if (now - s.time() < SELF_MIN_AGE || d < SELF_MIN_DISTANCE || d > SELF_RANGE) continue;
            if (Math.abs(s.y() - player.getY()) > SELF_MAX_DY) continue;
            if (!contiguous(samples, i, minLength)) continue;
            float ageHours = (now - s.time()) / (60f * MINUTE_MS);
            boolean active = s.has(EchoMemory.SWINGING) || s.has(EchoMemory.FISHING) || s.has(EchoMemory.MOVING);
            // Age is capped at 24 hours, and activity doubles the weight. Example: an active
            // sample 3 hours old weighs (1 + 0.5) * 2 = 3; an idle one over a day old weighs 5.
            float weight = (1 + Math.min(ageHours, 24) / 6) * (active ? 2 : 1);
            starts.add(i);
            weights.add(weight);
            total += weight;
        }
        if (starts.isEmpty()) return;
        // Roulette pick: subtract weights until pick reaches zero or less. start defaults to the
        // last candidate in case float rounding leaves a remainder.
        float pick = random.nextFloat() * total;
        int start = starts.getLast();
        for (int k = 0; k < starts.size(); k++) {
            pick -= weights.get(k);
            if (pick <= 0) {
                start = starts.get(k);
                break;
            }
        }
        // The segment can end early at a gap. contiguous() only guarantees minLength + 1 unbroken
        // samples from start.
        int length = critical ? 6 + random.nextInt(5) : 20 + random.nextInt(21); // 3-5s vs 10-20s of samples
        List<EchoMemory.Sample> segment = new ArrayList<>();
        for (int i = start; i < samples.size() && segment.size() < length; i++) {
            if (!segment.isEmpty() && samples.get(i).time() - segment.getLast().time() > GAP_MS) break;
            segment.add(samples.get(i));
        }

        ShadowEntity entity = MindworksDementia.ECHO.create(world);
        if (entity == null) return;
        EchoMemory.Sample first = segment.getFirst();
        entity.setId(nextId--);
        entity.moveTo(first.x(), first.y(), first.z(), first.yaw(), first.pitch());
        entity.setYHeadRot(first.yaw());
        entity.setYBodyRot(first.yaw());
        entity.showInstantly();
        world.addEntity(entity);
        boolean recent = now - first.time() < RECENT;
        // Critical-stage replays loop 2 to 4 extra times; others play once.
        Echo echo = new Echo(entity, segment, recent, critical ? 2 + random.nextInt(3) : 0);
        ECHOES.put(entity.getId(), echo);
        Awareness.notice();
        DebugHud.event(String.format(Locale.ROOT, "echo: you, %d s %s%s%s",
                segment.size() / 2, ago(first.time()), recent ? ", recent" : "",
                echo.calm ? ", calm" : ""));
    }

    /**
     * Uses real minutes, not MINUTE_MS, so debug speed doesn't change the text.
     */
    private static String ago(long time) {
        long minutes = (System.currentTimeMillis() - time) / 60_000;
        return minutes < 1 ? "just now" : minutes + " min ago";
    }

    /**
     * Checks length gaps, which covers length + 1 samples starting at start.
     */
    private static boolean contiguous(List<EchoMemory.Sample> samples, int start, int length) {
        for (int i = start + 1; i <= start + length; i++) {
            if (samples.get(i).time() - samples.get(i - 1).time() > GAP_MS) return false;
        }
        return true;
    }

    /**
     * Horizontal distance only; selfEcho limits height separately with SELF_MAX_DY.
     */
    private static double distance(LocalPlayer player, EchoMemory.Sample s) {
        double dx = s.x() - player.getX();
        double dz = s.z() - player.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The first call wins. Later calls neither restart nor lengthen a fade in progress.
     */
    private static void startFade(Echo echo, int ticks) {
        if (echo.fadeOut < 0) {
            echo.fadeOut = ticks;
            echo.fadeTotal = ticks;
        }
    }

    /**
     * Entries are removed through the iterator only. Fading echoes keep replaying, so they keep
     * moving while they dissolve.
     */
    private static void updateEchoes(LocalPlayer player) {
        Iterator<Echo> it = ECHOES.values().iterator();
        while (it.hasNext()) {
            Echo echo = it.next();
            ShadowEntity e = echo.entity;
            echo.age++;

            if (echo.fadeOut >= 0) {
                if (--echo.fadeOut <= 0) {
                    world.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
                    it.remove();
                    continue;
                }
            } else if (e.distanceToSqr(player) < DISSOLVE_DISTANCE * DISSOLVE_DISTANCE) {
                startFade(echo, DISSOLVE_TICKS); // you walked into it
            }

            replay(echo, world.getRandom());

            // watching a calm echo long enough counts as remembering that moment
            if (echo.calm && !echo.remembered && isWatched(player, e)) {
                if (++echo.watched >= REMEMBER_TICKS) {
                    echo.remembered = true;
                    DebugHud.event("echo: remembered a calm moment");
                    if (ClientPlayNetworking.canSend(StressPayload.ID)) {
                        ClientPlayNetworking.send(new StressPayload(3));
                    }
                }
            }
        }
    }

    /**
     * Each tick moves the echo 0.1 samples along. Recent echoes also have a 2% chance per tick of
     * jumping two samples ahead.
     */
    private static void replay(Echo echo, RandomSource random) {
        List<EchoMemory.Sample> seg = echo.segment;
        float step = 0.1F;
        echo.index += step;
        if (echo.recent && random.nextFloat() < 0.02F) {
            echo.index += 2; // time dilation: this one stutters forward
        }
        // On a new loop, lastSample is reset so the first sample's item and swing are applied
        // again. On the final pass, the index is clamped to the last sample and the echo starts to
        // fade.
        if (echo.index >= seg.size() - 1) {
            if (echo.loopsLeft > 0) {
                echo.loopsLeft--; // one more go through the old path
                echo.index = 0;
                echo.lastSample = -1;
            } else {
                echo.index = seg.size() - 1;
                startFade(echo, FADE_TICKS);
            }
        }

        // Example: index 3.4 places the entity between samples 3 and 4 at t = 0.4. b is clamped to
        // the last sample.
        int i = Mth.floor(echo.index);
        float t = echo.index - i;
        EchoMemory.Sample a = seg.get(i);
        EchoMemory.Sample b = seg.get(Math.min(i + 1, seg.size() - 1));
        ShadowEntity e = echo.entity;

        Vec3 before = e.position();
        double x = Mth.lerp(t, a.x(), b.x());
        double y = Mth.lerp(t, a.y(), b.y());
        double z = Mth.lerp(t, a.z(), b.z());
        float yaw = Mth.rotLerp(t, a.yaw(), b.yaw());
        e.setPos(x, y, z);
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
        e.setXRot(Mth.lerp(t, a.pitch(), b.pitch()));

        // Walk animation speed comes from the horizontal movement this tick; 0.25 blocks or more
        // gives the full value of 1.
        double moved = Math.sqrt(Mth.square(x - before.x) + Mth.square(z - before.z));
        e.walkAnimation.update((float) Math.min(moved * 4, 1), 0.4F);
        e.setShiftKeyDown(a.has(EchoMemory.SNEAKING));
        e.setPose(a.has(EchoMemory.SNEAKING) ? Pose.CROUCHING : Pose.STANDING);

        // Item and swing change only when a new sample is entered, so a swing isn't repeated on
        // every one of the sample's ten ticks.
        if (i != echo.lastSample) {
            echo.lastSample = i;
            ItemStack held = e.getMainHandItem();
            if (Item.getId(held.getItem()) != a.item()) {
                e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Item.byId(a.item())));
            }
            if (a.has(EchoMemory.SWINGING)) {
                e.swing(InteractionHand.MAIN_HAND);
            }
        }
    }

    /**
     * True when the echo's eyes are within 20 degrees of the view direction and nothing blocks the
     * line of sight.
     */
    private static boolean isWatched(LocalPlayer player, ShadowEntity e) {
        Vec3 toEcho = e.getEyePosition().subtract(player.getEyePosition()).normalize();
        return player.getViewVector(1).dot(toEcho) > WATCH_DOT && player.hasLineOfSight(e);
    }

    /** Render transparency for an echo entity, or -1 if the entity isn't an echo. */
    public static float alpha(Entity entity, float tickDelta) {
        Echo echo = ECHOES.get(entity.getId());
        if (echo == null) return -1;
        float t = echo.age + tickDelta;
        float base = echo.recent ? 0.25F : 0.42F;
        // irregular flicker
        float flicker = 0.8F + 0.2F * Mth.sin(t * 0.21F) * Mth.sin(t * 0.047F);
        float in = Math.min(1, t / FADE_TICKS);
        // Subtracting tickDelta makes the fade-out smooth between ticks, and the result is kept
        // from going below zero.
        float out = echo.fadeOut >= 0 ? Math.max(0, (echo.fadeOut - tickDelta) / echo.fadeTotal) : 1;
        return base * flicker * in * out;
    }
}
