package dev.qualeza.mindworks.client.shadow;

import dev.qualeza.mindworks.client.Awareness;
import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.Distortions;
import dev.qualeza.mindworks.entity.MindworksEntities;
import dev.qualeza.mindworks.entity.ShadowEntity;
import dev.qualeza.mindworks.net.StressPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side director for shadow entities: spawns them near the edge of the
 * player's view, runs their activities (walking, crafting, building, fishing,
 * chopping, mining, farming, placing signs, rushing) and fades them out when
 * touched or after their lifetime. Blocks they change are shown-only client
 * blocks managed by {@link GhostBlocks}.
 */
public final class ShadowDirector {

    private static final Logger LOG = LoggerFactory.getLogger("mindworks/shadow");

    private enum Activity {
        WALK(false), CRAFT(true), HOUSE(true), FISH(true), CHOP(true), MINE(true),
        SIGN(true), AIM(false), RESPOND(true), CLEAR(true), FARM(true),
        HAUNT(true), RUSH(true);

        /**
         * Busy activities are not interrupted by noticing or by answering sneaks.
         */
        final boolean busy;

        Activity(boolean busy) {
            this.busy = busy;
        }
    }

    /** A collision top at most this tall counts as open ground. */
    private static final double LOW = 4 / 16.0;

    /** A collision top at most this tall is a low block the shadow stands on top of. */
    private static final double PARTIAL = 0.6;

    /** 18 degree cone around the look direction counts as "watching". */
    private static final double LOOK_DOT = Math.cos(Math.toRadians(18.0));
    private static final double TOUCH_DISTANCE_SQ = 2.0 * 2.0;
    private static final double NOTICE_DISTANCE_SQ = 12.0 * 12.0;
    private static final double REACH_SQ = 4.5 * 4.5;
    private static final float NOTICE_CHANCE_NEAR = 0.03f;
    private static final float NOTICE_CHANCE_WATCHED = 0.05f;
    /** At least this long after a stare before the next attempt — glances are rare. */
    private static final int NOTICE_COOLDOWN = 100;
    private static final double WALK_SPEED = 0.06;
    private static final double JUMP_SPEED = 0.42;
    /** Rises higher than this need a jump. */
    private static final double STEP_UP = 0.6;
    /** Blocks per tick squared. */
    private static final double GRAVITY = 0.08;
    /** Applied like entity drag: v = (v - GRAVITY) * DRAG each tick. */
    private static final double DRAG = 0.98;
    private static final double WANDER_RADIUS = 8.0;
    private static final int MAX_LIFETIME = 900;      // ticks: give up and fade
    private static final int WORK_LIFETIME = 3000;    // keep working up to 2.5 min
    private static final int BUILD_LIFETIME = 4800;   // aim for 4 minutes
    private static final int TOUCH_FADE_TICKS = 15;   // touching one should feel like static
    private static final int SLOW_FADE_TICKS = 60;    // default: a few seconds
    private static final int SCRIPTED_FADE_TICKS = 20;
    private static final int PLACE_INTERVAL = 6;
    private static final int SIGN_MESSAGES = 8;       // translation keys mindworks.sign.0 to mindworks.sign.7

    /** Shadow entity ids count down from here, away from the server's ids. */
    private static final int MIN_ID = -1297547264;
    /** Ticks before the first spawn attempt. */
    private static final int FIRST_SPAWN = 300;

    /** ~30 degree cone: a shadow answers sneaking only when the player faces it. */
    private static final double RESPOND_DOT = Math.cos(Math.toRadians(30.0));
    /** How far away a spotted sneak still draws a shadow over. */
    private static final double RESPOND_DISTANCE_SQ = 24.0 * 24.0;
    /** Crouches inside this many ticks add up to a sneak. */
    private static final int SNEAK_WINDOW = 60;
    private static final int SNEAKS_TO_TRIGGER = 3;
    /** Not every shadow answers. */
    private static final float RESPOND_CHANCE = 0.6f;
    /** After answering, a shadow sometimes goes to chop a tree. */
    private static final float CHOP_AFTER_RESPOND_CHANCE = 0.5f;
    private static final int RESPOND_TICKS = 32;     // crouch, pause, crouch again

    /** 20 degree cone and ten blocks: the player is facing a shadow close enough to fight it. */
    private static final double FIGHT_DOT = Math.cos(Math.toRadians(20.0));
    private static final double FIGHT_DISTANCE_SQ = 10.0 * 10.0;
    private static final double FIGHT_APPROACH_SPEED = 0.05;

    /** A shore spot must be at least this far from the player. */
    private static final double SHORE_MIN_DISTANCE_SQ = 12.0 * 12.0;
    /** And no further than this. */
    private static final double SHORE_MAX_DISTANCE_SQ = 40.0 * 40.0;

    /** A visible shadow inside this distance counts as near. */
    private static final double STRESS_NEAR_SQ = 6.0 * 6.0;

    /** A shadow has to be clearly visible before it is reported as seen. */
    private static final float STRESS_SEEN_ALPHA = 0.3f;

    /** Rushes only happen from this severity up. */
    private static final float RUSH_FROM = 0.6f;
    /** Per-tick chance while watched, scaled by presence. */
    private static final float RUSH_CHANCE = 0.004f;
    private static final int RUSH_COOLDOWN = 3600;
    private static final int RUSH_TICKS = 100;
    /** Smallest pond, in surface blocks, worth fishing outside rivers and oceans. */
    private static final int MIN_POND = 25;
    /** Preferred cast distance, and the farthest one allowed. */
    private static final double CAST_DISTANCE = 4.0;
    private static final double MAX_CAST_DISTANCE = 6.5;
    /** One cast cycle: fly, settle, maybe bite, reel, rest. */
    private static final int CAST_PERIOD = 90;
    private static final int CAST_FLIGHT = 12;
    /** A bite bobs the float hard for a moment. */
    private static final int BITE_TICK = 45;
    private static final int BITE_TICKS = 6;
    private static final int REEL_TICK = 78;
    private static final int REEL_TICKS = 8;

    /** Faster than walking. */
    private static final double RUSH_SPEED = 0.3;

    private static final int HAUNT_LIFETIME = 500;

    private static final class Shadow {
        final ShadowEntity entity;
        /**
         * Fixed at creation; walking targets are picked around it.
         */
        final Vec3 anchor;
        final boolean cave;
        boolean shore;                       // spawned on land next to water
        WoodPalette wood;                    // detected from the terrain he spawned in
        Vec3 target;
        Activity activity = Activity.WALK;
        int activityTicks;
        int stare;
        int noticeCooldown;
        BlockPos workPos;
        Direction front;

        Deque<HousePlan.Step> plan;          // remaining building steps

        /**
         * Shared by chopping, mining, farming and clearing; each start replaces it.
         */
        Deque<BlockPos> digQueue;            // logs to chop, tunnel blocks, clutter, soil, ...
        int digProgress;
        int mined;                           // mine: steps dug so far
        int scriptedLifetime;                // positive ticks for test/script spawns
        int age;                             // ticks since spawn

        double vy;
        double driftX, driftZ;               // horizontal motion of the last step, kept while falling
        int fishTicks;
        boolean bite;                        // this cast gets a bite

        Shadow(ShadowEntity entity, boolean cave) {
            this.entity = entity;
            this.anchor = entity.position();
            this.cave = cave;
        }
    }

    /**
     * Each entry's entity is also in the client level, and both are removed together when its fade
     * completes.
     */
    private static final List<Shadow> SHADOWS = new ArrayList<>();
    private static ClientLevel world;
    private static int cooldown = FIRST_SPAWN;
    private static int nextId = MIN_ID;
    private static boolean wasSneaking;
    private static final Deque<Long> SNEAKS = new ArrayDeque<>();
    /** Shadows already reported to the server as seen. */
    private static final Set<Integer> SEEN = new HashSet<>();
    private static int nearTicks;
    /**
     * Starts full, so no rush happens in the first 3600 ticks.
     */
    private static int rushCooldown = RUSH_COOLDOWN;

    private ShadowDirector() {
    }

    public static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        if (client.level != null && client.level.getGameTime() % 100L == 0L) {
            LOG.debug("status presence={} cooldown={} shadows={} paused={} player={}",
                    Distortions.presence(), cooldown, SHADOWS.size(), client.isPaused(), player != null);
        }
        // Compared by reference: any change of level object, including to null on leaving, drops
        // the shadows and sightings. Their entities are not removed one by one here.
        if (client.level != world) {
            SHADOWS.clear();
            SEEN.clear();
            // Client-only blocks never outlive the world they were shown in.
            GhostBlocks.clear();
            world = client.level;
        }
        // This comes after the level check, so leaving a world clears state even while paused.
        // Pausing freezes everything else, including fades and the rush cooldown.
        if (player == null || world == null || client.isPaused()) {
            return;
        }

        GhostBlocks.tick(world, player);
        if (rushCooldown > 0) {
            rushCooldown--;
        }

        float presence = Distortions.presence();
        RandomSource random = world.getRandom();

        // Clearing the queue means one burst answers once; the next answer needs three new
        // crouches.
        if (countSneaks(player) >= SNEAKS_TO_TRIGGER) {
            SNEAKS.clear();
            answerSneaks(player, random);
        }

        updateShadows(player, random);
        reportStress(client, player);

        if (presence <= 0.0f) {
            // No presence: any remaining shadows leave.
            SHADOWS.forEach(s -> fadeOut(s, SLOW_FADE_TICKS));
            cooldown = FIRST_SPAWN;
            return;
        }

        // The countdown only runs while presence is above zero; dropping to zero resets it to
        // FIRST_SPAWN.
        if (--cooldown > 0) {
            return;
        }

        // Up to three shadows at once at full presence.
        int max = 1 + (int) (presence * 2.99f);
        // Presence 1.0 gives 1 + 2 = 3, presence 0.5 gives 2, and below about 0.335 only 1.
        if (SHADOWS.size() < max) {
            spawn(client, player, random);
        }
        // The delay shrinks with presence: 200 to 999 ticks times 0.2 at full presence gives 40 to
        // 199, and at presence 0.5 times 0.7 gives 140 to 699. It resets after every attempt,
        // whether or not a shadow appeared.
        cooldown = (int) ((200 + random.nextInt(800)) * (1.2f - presence));
    }

    private static void updateShadows(LocalPlayer player, RandomSource random) {
        Iterator<Shadow> it = SHADOWS.iterator();
        while (it.hasNext()) {
            Shadow s = it.next();
            ShadowEntity e = s.entity;
            s.age++;
            // Scripted shadows skip touch, lifetime, gravity and activities; only their own
            // lifetime ends them.
            if (s.scriptedLifetime > 0) {
                if (s.age > s.scriptedLifetime) {
                    fadeOut(s, SCRIPTED_FADE_TICKS);
                }
            } else if (!e.isFadingOut()) {
                boolean touched = e.distanceToSqr(player) < TOUCH_DISTANCE_SQ;
                // Building and mining get longer to finish.
                int lifetime = (s.activity == Activity.HOUSE || s.activity == Activity.MINE)
                        ? WORK_LIFETIME
                        : MAX_LIFETIME;
                // Lifetime is checked against the activity of this tick, so a shadow past 900
                // ticks fades as soon as it leaves HOUSE or MINE.
                if (touched || s.age > lifetime) {
                    LOG.debug("fade id={} age={} touched={}", e.getId(), s.age, touched);
                    // Touching a rushing shadow fakes a hit, and touching any other one triggers
                    // Clarity. Either way it fades over TOUCH_FADE_TICKS.
                    if (touched && s.activity == Activity.RUSH) {
                        falseHit(Minecraft.getInstance(), player);
                    } else if (touched) {
                        Clarity.trigger();
                    }
                    fadeOut(s, touched ? TOUCH_FADE_TICKS : SLOW_FADE_TICKS);
                } else if (!fall(s)) {
                    maybeRush(s, player, random);
                    maybeNotice(s, player, random);
                    if (s.stare > 0) {
                        s.stare--;
                        stareAt(e, player);
                    } else {
                        act(s, player, random);
                    }
                }
            }
            // Runs for every shadow, fading or not. Once the fade completes, the crack overlay is
            // cleared before the entity is discarded and dropped from the list.
            if (e.tickFade()) {
                stopDigging(s);
                world.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
                it.remove();
            }
        }
    }

    /**
     * Gravity: the shadow stands on the collision shapes the player sees,
     * jumps and falls with {@link #GRAVITY} and {@link #DRAG}, and dissolves
     * in water or below the world. Returns true while it is in the air and
     * must not act.
     */
    private static boolean fall(Shadow s) {
        ShadowEntity e = s.entity;
        if (s.activity == Activity.HAUNT) {
            return false;   // haunting shadows stay over the water
        }
        double x = e.getX(), y = e.getY(), z = e.getZ();

        // Already standing on something.
        if (s.vy <= 0.0 && (solid(BlockPos.containing(x, y - 0.01, z))
                || solid(BlockPos.containing(x, y, z)))) {
            s.vy = 0.0;
            s.driftX = 0;
            s.driftZ = 0;
            return false;
        }

        // Only reached while rising (vy > 0) or with nothing solid at or just under the feet. The
        // vy check keeps a jump from being cancelled on its first tick by the ground it leaves.
        double target = y + s.vy;
        // The position uses the velocity from before this update, so a jump at 0.42 rises 0.42 on
        // its first airborne tick and (0.42 - 0.08) * 0.98 = 0.3332 on the next. Falling speed is
        // capped at 3.9 blocks per tick.
        s.vy = Math.max((s.vy - GRAVITY) * DRAG, -3.9);

        // Keep drifting sideways unless a wall is in the way.
        double nx = x + s.driftX, nz = z + s.driftZ;
        // The wall test uses the higher of the old and new heights. A rising shadow tests the wall
        // it moves up into, and a falling one tests the wall at its current height. A block at
        // feet or head height stops the drift.
        double feet = Math.max(target, y);
        if (solid(BlockPos.containing(nx, feet + 0.01, nz))
                || solid(BlockPos.containing(nx, feet + 1.0, nz))) {
            nx = x;
            nz = z;
        }

        if (target >= y) {
            e.setPos(nx, target, nz);
            return true;
        }
        // Scans each block row from just under the feet down to the row of the new height, top
        // first, so the first fluid or surface hit wins. A shape counts only if its top is at or
        // below the old feet height, so a block the shadow is already level with is not landed on.
        for (int by = Mth.floor(y - 0.01); by >= Mth.floor(target); by--) {
            BlockPos p = BlockPos.containing(nx, by, nz);
            if (!world.getFluidState(p).isEmpty()) {
                // Landing in a fluid dissolves it.
                e.setPos(nx, by + 1, nz);
                fadeOut(s, TOUCH_FADE_TICKS);
                return true;
            }
            VoxelShape shape = GhostBlocks.shownState(world, p).getCollisionShape(world, p);
            if (!shape.isEmpty() && by + shape.max(Direction.Axis.Y) <= y) {
                e.setPos(nx, by + shape.max(Direction.Axis.Y), nz);
                s.vy = 0.0;
                s.driftX = 0;
                s.driftZ = 0;
                stand(e);
                return false;
            }
        }
        // Below the world it still moves this tick; the fade then removes it.
        if (target < world.getMinBuildHeight()) {
            fadeOut(s, TOUCH_FADE_TICKS);
        }
        e.setPos(nx, target, nz);
        return true;
    }

    /** One walking tick to (nx, nz) on the ground there; a higher step starts a jump. */
    private static boolean step(Shadow s, double nx, double nz) {
        ShadowEntity e = s.entity;
        int ny = groundY(Mth.floor(nx), Mth.floor(nz), e.getBlockY());
        if (ny == Integer.MIN_VALUE) {
            return false;
        }
        // Drift is set before the height checks so that a jump or a drop keeps the same sideways
        // motion. fall applies it every airborne tick until landing.
        s.driftX = nx - e.getX();
        s.driftZ = nz - e.getZ();
        double h = standHeight(Mth.floor(nx), ny, Mth.floor(nz));
        // On a jump the shadow does not move sideways this tick; fall moves it by the drift while
        // it rises. Example: from y 64.0 to a stand height of 65.0 is a rise of 1.0 > 0.6, so it
        // jumps.
        if (h > e.getY() + STEP_UP) {
            s.vy = JUMP_SPEED;  // jump like a player
        } else if (h < e.getY() - 0.01) {
            e.setPos(nx, e.getY(), nz);   // fall handles the drop
        } else {
            e.setPos(nx, h, nz);
        }
        return true;
    }

    /** Something the eye (and so the feet) can rest on. */
    private static boolean solid(BlockPos pos) {
        return !GhostBlocks.shownState(world, pos).getCollisionShape(world, pos).isEmpty();
    }

    /**
     * The ground a shadow spawns on, searching down from {@code top} past
     * leaves and shown-only blocks to a real solid block or a fluid; or
     * Integer.MIN_VALUE if the spot involves shown-only blocks or is blocked.
     */
    private static int realGround(int x, int z, int top) {
        int y = top;
        // Descends past leaves, shown-only blocks and blocks without collision, and stops on the
        // first real collision or any fluid. At the build limit it stops too, and spawn rejects
        // that height.
        while (y > world.getMinBuildHeight()) {
            BlockPos below = new BlockPos(x, y - 1, z);
            BlockState state = world.getBlockState(below);
            if ((!GhostBlocks.isGhost(below)
                        && !state.is(BlockTags.LEAVES)
                        && !state.getCollisionShape(world, below).isEmpty())
                    || !state.getFluidState().isEmpty()) {
                break;
            }
            y--;
        }
        BlockPos ground = new BlockPos(x, y - 1, z);
        BlockPos feet = ground.above();
        // Rejects a spot whose ground, feet or head block is shown-only, or whose feet or head are
        // blocked.
        if (GhostBlocks.isGhost(ground) || GhostBlocks.isGhost(feet)
                || GhostBlocks.isGhost(feet.above()) || solid(feet) || solid(feet.above())) {
            return Integer.MIN_VALUE;
        }
        return y;
    }

    /**
     * Reports newly seen shadows to the server, and sends a report every
     * second while one is near and in sight. Only runs when the server has
     * the channel open.
     */
    private static void reportStress(Minecraft client, LocalPlayer player) {
        if (!ClientPlayNetworking.canSend(StressPayload.ID)) {
            return;
        }
        // The cone uses half the vertical FOV setting. With FOV 70 that is 35 degrees, but spawn
        // places shadows 38 to 46 degrees off the look direction on a 16:9 window. A fresh shadow
        // is therefore not reported until the player turns toward it.
        double screenDot = Math.cos(Math.toRadians(client.options.fov().get() / 2.0));
        Vec3 look = player.getViewVector(1.0f);
        boolean near = false;
        for (Shadow s : SHADOWS) {
            ShadowEntity e = s.entity;
            if (s.scriptedLifetime > 0 || e.isFadingOut() || !player.hasLineOfSight(e)) {
                continue;
            }
            near |= e.distanceToSqr(player) < STRESS_NEAR_SQ;
            Vec3 toShadow = e.getBoundingBox().getCenter().subtract(player.getEyePosition()).normalize();
            // SEEN.add is false for an id already present, so each shadow is reported once.
            // Shadows fainter than 0.3 alpha wait until they are clearer.
            if (e.alpha(1.0f) >= STRESS_SEEN_ALPHA
                    && look.dot(toShadow) > screenDot && SEEN.add(e.getId())) {
                // First sighting of this shadow.
                Awareness.notice();
                ClientPlayNetworking.send(new StressPayload(0));
            }
        }
        // Drops ids of shadows that are gone, so the set only holds live shadows.
        SEEN.removeIf(id -> SHADOWS.stream().noneMatch(s -> s.entity.getId() == id));
        if (!near) {
            nearTicks = 0;
        } else if (nearTicks++ % 20 == 0) {
            ClientPlayNetworking.send(new StressPayload(1));
        }
    }

    /**
     * Whether the player faces a nearby visible shadow and is either moving
     * toward it or attacking.
     */
    public static boolean isGoingToFight(LocalPlayer player, boolean attacking) {
        Vec3 look = player.getViewVector(1.0f);
        Vec3 motion = player.getDeltaMovement().multiply(1, 0, 1);
        for (Shadow s : SHADOWS) {
            ShadowEntity e = s.entity;
            if (e.isFadingOut() || e.distanceToSqr(player) > FIGHT_DISTANCE_SQ
                    || !player.hasLineOfSight(e)) {
                continue;
            }
            Vec3 toShadow = e.getEyePosition().subtract(player.getEyePosition()).normalize();
            if (look.dot(toShadow) < FIGHT_DOT) {
                continue;
            }
            // Horizontal velocity is projected onto the horizontal part of the direction. That
            // part is not renormalized, so the same speed counts for less when the shadow is well
            // above or below eye level. The threshold is 0.05 blocks per tick.
            boolean approaching = motion.dot(
                    toShadow.multiply(1, 0, 1)) > FIGHT_APPROACH_SPEED;
            if (approaching || attacking) {
                return true;
            }
        }
        return false;
    }

    private static int countSneaks(LocalPlayer player) {
        long now = world.getGameTime();
        boolean sneaking = player.isShiftKeyDown();
        // Only the moment the key goes down counts, so holding it is one crouch. Example: presses
        // at ticks 10, 40 and 65 make three inside the window (65 - 10 = 55). At tick 75 the press
        // at 10 has expired.
        if (sneaking && !wasSneaking) {
            SNEAKS.add(now);
        }
        wasSneaking = sneaking;
        // The test is strictly greater, so a press exactly 60 ticks old still counts.
        while (!SNEAKS.isEmpty() && now - SNEAKS.peek() > SNEAK_WINDOW) {
            SNEAKS.poll();
        }
        return SNEAKS.size();
    }

    /**
     * Idle shadows the player is facing may answer repeated sneaking by
     * staring back and crouching twice.
     */
    private static void answerSneaks(LocalPlayer player, RandomSource random) {
        for (Shadow s : SHADOWS) {
            ShadowEntity e = s.entity;
            // Only idle shadows (WALK or AIM) answer. Scripted and fading ones, those beyond 24
            // blocks and those out of sight are skipped.
            if (s.scriptedLifetime > 0 || e.isFadingOut()
                    || s.activity.busy || e.distanceToSqr(player) > RESPOND_DISTANCE_SQ
                    || !player.hasLineOfSight(e)) {
                continue;
            }
            Vec3 toShadow = e.getEyePosition().subtract(player.getEyePosition()).normalize();
            if (player.getViewVector(1.0f).dot(toShadow) < RESPOND_DOT
                    || random.nextFloat() >= RESPOND_CHANCE) {
                continue;
            }
            s.activity = Activity.RESPOND;
            s.activityTicks = RESPOND_TICKS;
            s.stare = 0;
            hold(s, ItemStack.EMPTY);
            e.setAiming(false);
            LOG.debug("respond id={}", e.getId());
        }
    }

    private static void respond(Shadow s, LocalPlayer player) {
        stareAt(s.entity, player);
        int elapsed = RESPOND_TICKS - s.activityTicks;
        // act() decrements activityTicks before this runs, so elapsed goes from 1 to 31. The
        // crouches cover ticks 8 to 12 and 18 to 22, five ticks each.
        setCrouching(s.entity, (elapsed >= 8 && elapsed < 13) || (elapsed >= 18 && elapsed < 23));
    }

    private static void setCrouching(ShadowEntity e, boolean crouching) {
        e.setShiftKeyDown(crouching);
        e.setPose(crouching ? Pose.CROUCHING : Pose.STANDING);
    }

    /**
     * At high severity a watched shadow may rush the player, at most once per
     * {@link #RUSH_COOLDOWN} ticks.
     */
    private static void maybeRush(Shadow s, LocalPlayer player, RandomSource random) {
        // The cooldown is shared, so across all shadows at most one rush starts per 3600 ticks. At
        // full presence the chance is 0.004 per watched tick, about one in 250.
        if (rushCooldown > 0 || s.activity == Activity.RUSH || s.activity == Activity.HAUNT
                || ClientMindState.maxSeverity() < RUSH_FROM
                || !isWatched(player, s.entity)
                || random.nextFloat() >= RUSH_CHANCE * Distortions.presence()) {
            return;
        }
        startRush(s);
        rushCooldown = RUSH_COOLDOWN;
        LOG.debug("rush id={}", s.entity.getId());
    }

    /** Makes the nearest shadow rush right away, spawning one first if needed. */
    public static void testRush(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null || world == null) {
            return;
        }
        // This neither checks nor sets the shared rush cooldown.
        if (SHADOWS.stream().noneMatch(ShadowDirector::canTestRush)) {
            spawn(client, player, world.getRandom());
        }
        SHADOWS.stream()
                .filter(ShadowDirector::canTestRush)
                .min(Comparator.comparingDouble(s -> s.entity.distanceToSqr(player)))
                .ifPresentOrElse(ShadowDirector::startRush, () -> player.displayClientMessage(
                        Component.literal("No spot for a shadow here"), false));
    }

    /** Drops what it was doing, empty-handed with no aim and no float, and charges. */
    private static void startRush(Shadow s) {
        stopDigging(s);
        s.entity.setAiming(false);
        s.entity.setBobber(null);
        hold(s, ItemStack.EMPTY);
        s.stare = 0;
        s.activity = Activity.RUSH;
        s.activityTicks = RUSH_TICKS;
    }

    private static boolean canTestRush(Shadow s) {
        return s.scriptedLifetime == 0 && !s.entity.isFadingOut()
                && s.activity != Activity.HAUNT;
    }

    /** Charging: straight at the player; it fades if it can't go on. */
    private static void rush(Shadow s, LocalPlayer player) {
        ShadowEntity e = s.entity;
        double dx = player.getX() - e.getX(), dz = player.getZ() - e.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // The step is capped at the remaining distance so it never overshoots. The 1e-6 floor
        // avoids dividing by zero when the shadow is on the player's column. Reaching the player
        // is handled in updateShadows, which fakes the hit.
        double step = Math.min(RUSH_SPEED, len);
        double nx = e.getX() + dx / Math.max(len, 1.0e-6) * step;
        double nz = e.getZ() + dz / Math.max(len, 1.0e-6) * step;
        // If the ground ahead has no standing spot, such as a cliff or a wall, the rush ends in a
        // fade.
        if (!step(s, nx, nz)) {
            fadeOut(s, TOUCH_FADE_TICKS);
            return;
        }
        float yaw = yawTo(dx, dz);
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
        e.setXRot(0.0f);
        e.walkAnimation.update(1.0f, 0.4f);
    }

    /**
     * Fakes a hit on the player: the hurt flash and sounds, and a report to
     * the server when the channel is open.
     */
    private static void falseHit(Minecraft client, LocalPlayer player) {
        // Only the hurt flash timers are set; health is not touched here.
        player.hurtTime = 10;
        player.hurtDuration = 10;
        client.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f));
        client.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.PLAYER_HURT, 1.0f));
        if (ClientPlayNetworking.canSend(StressPayload.ID)) {
            ClientPlayNetworking.send(new StressPayload(4));
        }
        LOG.debug("false hit");
    }

    /**
     * An idle shadow occasionally stops and stares at the player, more likely
     * while being watched, otherwise only when the player is near.
     */
    private static void maybeNotice(Shadow s, LocalPlayer player, RandomSource random) {
        // The cooldown counts down every tick, even while busy or staring. It is set to stare +
        // 100, so it ends 100 ticks after the stare does.
        if (s.noticeCooldown > 0) {
            s.noticeCooldown--;
            return;
        }
        if (s.stare > 0 || s.activity.busy) {
            return;
        }
        float chance = 0.0f;
        if (isWatched(player, s.entity)) {
            chance = NOTICE_CHANCE_WATCHED;
        } else if (s.entity.distanceToSqr(player) < NOTICE_DISTANCE_SQ) {
            chance = NOTICE_CHANCE_NEAR;
        }
        if (chance > 0.0f && random.nextFloat() < chance) {
            // A stare lasts 40 to 79 ticks.
            s.stare = 40 + random.nextInt(40);
            s.noticeCooldown = s.stare + NOTICE_COOLDOWN;
            LOG.debug("notice id={}", s.entity.getId());
        }
    }

    /**
     * Clears the crack overlay, aim, float and both hands before the fade, so nothing lingers
     * while it dissolves.
     */
    private static void fadeOut(Shadow s, int ticks) {
        stopDigging(s);
        s.entity.setAiming(false);
        s.entity.setBobber(null);
        s.entity.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        s.entity.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        s.entity.startFadeOut(ticks);
    }

    private static void act(Shadow s, LocalPlayer player, RandomSource random) {
        // The handler below runs on the same tick a new activity is chosen. Activities given
        // Integer.MAX_VALUE ticks never time out here; their handler ends them by setting
        // activityTicks to 0.
        if (--s.activityTicks <= 0) {
            nextActivity(s, player, random);
        }
        switch (s.activity) {
            case WALK -> walk(s, random);
            case CRAFT -> craft(s);
            case HOUSE -> house(s, player, random);
            case FISH -> fish(s, random);
            case CHOP, MINE -> dig(s, random);
            case SIGN -> sign(s, player, random);
            case AIM -> stareAt(s.entity, player);
            case RESPOND -> respond(s, player);
            case CLEAR -> clear(s);
            case FARM -> farm(s, random);
            case HAUNT -> stareAt(s.entity, player);
            case RUSH -> rush(s, player);
        }
    }

    private static void nextActivity(Shadow s, LocalPlayer player, RandomSource random) {
        ShadowEntity e = s.entity;
        Activity previous = s.activity;
        // Undoes whatever the previous activity set up, so each start begins standing,
        // empty-handed, with no aim and no float.
        stopDigging(s);
        e.setAiming(false);
        e.setBobber(null);
        e.setXRot(0.0f);
        hold(s, ItemStack.EMPTY);
        setCrouching(e, false);

        // After answering sneaks it may go chop a nearby tree.
        if (previous == Activity.RESPOND && random.nextFloat() < CHOP_AFTER_RESPOND_CHANCE
                && startChop(s)) {
            s.activity = Activity.CHOP;
            s.activityTicks = Integer.MAX_VALUE;
            hold(s, new ItemStack(Items.STONE_AXE));
        } else if (previous == Activity.CRAFT && startHouse(s)) {
            // The crafting came first, now the house goes up by the table.
            s.activity = Activity.HOUSE;
            s.activityTicks = Integer.MAX_VALUE;
        } else if (previous == Activity.HAUNT) {
            s.activity = Activity.HAUNT;
            s.activityTicks = Integer.MAX_VALUE;
        } else if (previous != Activity.WALK) {
            startWalk(s, random);
        } else if (s.shore) {
            // By the water: fish, clear clutter or farm.
            int roll = random.nextInt(10);
            if (roll < 4 && startFish(s)) {
                s.activity = Activity.FISH;
                s.activityTicks = 160 + random.nextInt(120);
                hold(s, new ItemStack(Items.FISHING_ROD));
            } else if (roll < 7 && startClear(s)) {
                s.activity = Activity.CLEAR;
                s.activityTicks = Integer.MAX_VALUE;
            } else if (startFarm(s)) {
                s.activity = Activity.FARM;
                s.activityTicks = Integer.MAX_VALUE;
                hold(s, new ItemStack(Items.WOODEN_HOE));
            } else {
                startWalk(s, random);
            }
        } else if (s.cave) {
            if (random.nextInt(10) < 6 && startMine(s, random)) {
                s.activity = Activity.MINE;
                s.activityTicks = Integer.MAX_VALUE;
                hold(s, new ItemStack(Items.STONE_PICKAXE));
            } else {
                startWalk(s, random);
            }
        } else {
            // The rolls map 0–4 to walk, 5–8 to craft, 9–11 to fish, 12–15 to chop, 16–17 to aim,
            // 18 to sign and 19 to walk. A failed start falls to the later tests, so a roll of 6
            // with no craft spot tries fishing, then chopping, and ends up aiming.
            int roll = random.nextInt(20);
            if (roll < 5) {
                startWalk(s, random);
            } else if (roll < 9 && startCraft(s)) {
                s.activity = Activity.CRAFT;
                s.activityTicks = 60 + random.nextInt(40);
            } else if (roll < 12 && startFish(s)) {
                s.activity = Activity.FISH;
                s.activityTicks = 160 + random.nextInt(120);
                hold(s, new ItemStack(Items.FISHING_ROD));
            } else if (roll < 16 && startChop(s)) {
                s.activity = Activity.CHOP;
                s.activityTicks = Integer.MAX_VALUE;
                hold(s, new ItemStack(Items.STONE_AXE));
            } else if (roll < 18) {
                s.activity = Activity.AIM;
                s.activityTicks = 50 + random.nextInt(40);
                hold(s, new ItemStack(Items.BOW));
                e.setAiming(true);
            } else if (roll == 18) {
                s.activity = Activity.SIGN;
                s.activityTicks = 60;
                s.workPos = null;
            } else {
                startWalk(s, random);
            }
        }
        LOG.debug("activity id={} {}", e.getId(), s.activity);
    }

    private static void hold(Shadow s, ItemStack stack) {
        s.entity.setItemSlot(EquipmentSlot.MAINHAND, stack);
        // Underground it carries a torch.
        s.entity.setItemSlot(EquipmentSlot.OFFHAND, s.cave ? new ItemStack(Items.TORCH) : ItemStack.EMPTY);
    }

    private static void startWalk(Shadow s, RandomSource random) {
        s.activity = Activity.WALK;
        s.activityTicks = 60 + random.nextInt(100);
        s.target = null;
    }

    private static boolean startCraft(Shadow s) {
        // Places a crafting table 1.5 blocks ahead, clearing clutter there first.
        ShadowEntity e = s.entity;
        Vec3 forward = Vec3.directionFromRotation(0.0f, e.getYRot());
        BlockPos pos = BlockPos.containing(e.getX() + forward.x * 1.5, e.getY(),
                e.getZ() + forward.z * 1.5);
        // Clutter there is broken even if the table then cannot be placed.
        if (GhostBlocks.isClutter(world, pos)) {
            e.swing(InteractionHand.MAIN_HAND);
            GhostBlocks.breakBlock(world, pos, e, BUILD_LIFETIME);
        }
        if (!GhostBlocks.place(world, pos,
                Blocks.CRAFTING_TABLE.defaultBlockState(), true, e, BUILD_LIFETIME)) {
            return false;
        }
        s.workPos = pos;
        // front points from the table back toward the shadow; the house plan and the sign after it
        // use it.
        s.front = Direction.fromYRot(e.getYRot()).getOpposite();
        return true;
    }

    private static void craft(Shadow s) {
        // Looks down at the table and swings every 12 ticks.
        faceBlock(s.entity, s.workPos, 35.0f);
        // activityTicks counts down, so this swings once every 12 ticks of the craft.
        if (s.activityTicks % 12 == 0) {
            s.entity.swing(InteractionHand.MAIN_HAND);
        }
    }

    // ---- building a house: what a player would place, one block at a time ----

    private static boolean startHouse(Shadow s) {
        if (s.workPos == null || s.front == null) {
            return false;
        }
        s.plan = HousePlan.build(s.workPos, s.front, s.wood);
        s.target = null;
        return true;
    }

    private static void house(Shadow s, LocalPlayer player, RandomSource random) {
        ShadowEntity e = s.entity;
        // Skip steps that would no longer change anything.
        while (!s.plan.isEmpty() && !isPending(s.plan.peek())) {
            s.plan.poll();
        }
        if (s.plan.isEmpty()) {
            // House finished: sometimes a sign in front of it, then stop.
            if (random.nextInt(4) == 0) {
                BlockPos signPos = s.workPos.relative(s.front, 3);
                placeSign(s, signPos, player, random);
            }
            s.activityTicks = 0;
            return;
        }
        HousePlan.Step step = s.plan.peek();
        hold(s, step.isClear() ? ItemStack.EMPTY
                : new ItemStack(step.state().getBlock().asItem()));
        Vec3 stand = HousePlan.standSpot(s.workPos, step.pos(), s.front);
        boolean inReach = e.position().distanceToSqr(Vec3.atCenterOf(step.pos())) < REACH_SQ;
        // Out of reach, it walks toward the stand spot. If it has arrived or cannot walk, it
        // places from where it is.
        if (!inReach && moveToward(s, stand)) {
            return;
        }
        // Looks up at steps above head height and down at the rest.
        faceBlock(e, step.pos(), step.pos().getY() > e.getBlockY() + 1 ? -30.0f : 30.0f);
        if (s.age % PLACE_INTERVAL == 0) {
            e.swing(InteractionHand.MAIN_HAND);
            if (step.isClear()) {
                GhostBlocks.breakBlock(world, step.pos(), e, BUILD_LIFETIME);
            } else {
                GhostBlocks.place(world, step.pos(), step.state(), false, e, BUILD_LIFETIME);
            }
            // The step is consumed whether or not the block actually went in.
            s.plan.poll();
        }
    }

    /** Whether a step still changes anything: clutter to remove, or an empty spot to fill. */
    private static boolean isPending(HousePlan.Step step) {
        // A clearing step stays pending only while clutter is there; a placing step also stays
        // pending while its spot shows air.
        return GhostBlocks.isClutter(world, step.pos())
                || (!step.isClear() && GhostBlocks.shownState(world, step.pos()).isAir());
    }

    // ---- signs: a message on a sign facing the player ----

    private static void sign(Shadow s, LocalPlayer player, RandomSource random) {
        if (s.workPos == null) {
            Vec3 forward = Vec3.directionFromRotation(0.0f, s.entity.getYRot());
            s.workPos = BlockPos.containing(s.entity.getX() + forward.x * 1.5, s.entity.getY(),
                    s.entity.getZ() + forward.z * 1.5);   // ahead, at his feet
            // The first tick places the sign, and later ticks only keep the shadow facing it.
            if (!placeSign(s, s.workPos, player, random)) {
                s.activityTicks = 0;   // could not place it
                return;
            }
        }
        faceBlock(s.entity, s.workPos, 30.0f);
    }

    private static boolean placeSign(Shadow s, BlockPos pos, LocalPlayer player, RandomSource random) {
        // Turn the sign to face the player.
        float facing = yawTo(pos.getX() + 0.5 - player.getX(), pos.getZ() + 0.5 - player.getZ());
        BlockState sign = s.wood.sign()
                .setValue(StandingSignBlock.ROTATION, RotationSegment.convertToSegment(facing + 180.0f));
        String message = I18n.get("mindworks.sign." + random.nextInt(SIGN_MESSAGES));
        s.entity.swing(InteractionHand.MAIN_HAND);
        boolean placed = GhostBlocks.placeSign(world, pos, sign,
                Arrays.asList(message.split("\\|")), s.entity, BUILD_LIFETIME);
        LOG.debug("sign id={} placed={} at {}", s.entity.getId(), placed, pos);
        return placed;
    }

    // ---- clearing and farming around the spot ----

    /**
     * Queues up to four grass or dirt blocks nearby that can be broken and
     * have air or clutter above.
     */
    private static boolean startFarm(Shadow s) {
        s.digQueue = new ArrayDeque<>();
        for (BlockPos p : BlockPos.withinManhattan(s.entity.blockPosition().below(), 4, 1, 4)) {
            BlockState state = world.getBlockState(p);
            boolean soil = state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT);
            BlockPos above = p.above();
            if (!soil || !GhostBlocks.canBreak(world, p)
                    || (!GhostBlocks.shownState(world, above).isAir()
                            && !GhostBlocks.isClutter(world, above))) {
                continue;
            }
            // The iterated position is mutable and changes on the next step, so a copy is queued.
            s.digQueue.add(p.immutable());
            if (s.digQueue.size() >= 4) {
                break;
            }
        }
        return !s.digQueue.isEmpty();
    }

    /**
     * Till and plant: break clutter above the cell first, then turn the cell
     * to wet farmland and plant young wheat on it.
     */
    private static void farm(Shadow s, RandomSource random) {
        if (s.digQueue.isEmpty()) {
            s.activityTicks = 0;
            return;
        }
        BlockPos soil = s.digQueue.peek();
        // Walks until within 2.5 blocks of the cell; if it cannot get closer, it works from where
        // it stands.
        if (s.entity.position().distanceToSqr(Vec3.atCenterOf(soil)) > 2.5 * 2.5
                && moveToward(s, Vec3.atBottomCenterOf(soil.above()))) {
            return;
        }
        faceBlock(s.entity, soil, 50.0f);
        // One action per 15 ticks. Breaking clutter leaves the cell queued so the next action
        // tills it; otherwise the cell is dropped whether or not tilling worked.
        if (s.age % 15 != 0) {
            return;
        }
        s.entity.swing(InteractionHand.MAIN_HAND);
        BlockPos above = soil.above();
        if (GhostBlocks.isClutter(world, above)) {
            GhostBlocks.breakBlock(world, above, s.entity, BUILD_LIFETIME);
            return;
        }
        BlockState farmland = Blocks.FARMLAND.defaultBlockState()
                .setValue(FarmBlock.MOISTURE, 7);
        // Wheat is only planted on a cell that actually became farmland, at age 0 to 2.
        if (GhostBlocks.replace(world, soil, farmland, s.entity, BUILD_LIFETIME)) {
            world.playLocalSound(soil.getX() + 0.5, soil.getY() + 1.0, soil.getZ() + 0.5,
                    SoundEvents.HOE_TILL, SoundSource.BLOCKS, 0.5f * ShadowSkins.loudness(), 1.0f, false);
            GhostBlocks.place(world, above, Blocks.WHEAT.defaultBlockState()
                    .setValue(CropBlock.AGE, random.nextInt(3)), false,
                    s.entity, BUILD_LIFETIME);
        }
        s.digQueue.poll();
    }

    private static boolean startClear(Shadow s) {
        s.digQueue = new ArrayDeque<>();
        for (BlockPos p : BlockPos.withinManhattan(s.entity.blockPosition(), 4, 1, 4)) {
            if (!GhostBlocks.isClutter(world, p)) {
                continue;
            }
            s.digQueue.add(p.immutable());
            if (s.digQueue.size() >= 8) {
                break;
            }
        }
        return !s.digQueue.isEmpty();
    }

    private static void clear(Shadow s) {
        if (s.digQueue.isEmpty()) {
            s.activityTicks = 0;
            return;
        }
        BlockPos pos = s.digQueue.peek();
        // Clutter already gone is dropped without a swing.
        if (!GhostBlocks.isClutter(world, pos)) {
            s.digQueue.poll();
            return;
        }
        if (s.entity.position().distanceToSqr(Vec3.atCenterOf(pos)) > 2.5 * 2.5
                && moveToward(s, Vec3.atBottomCenterOf(pos))) {
            return;
        }
        faceBlock(s.entity, pos, 45.0f);
        if (s.age % 8 == 0) {
            s.entity.swing(InteractionHand.MAIN_HAND);
            GhostBlocks.breakBlock(world, pos, s.entity, BUILD_LIFETIME);
            s.digQueue.poll();
        }
    }

    // ---- fishing ----

    /**
     * Finds the nearest water surface below and around the shadow and picks
     * a spot on it to cast to; gives up if that water is too small.
     */
    private static boolean startFish(Shadow s) {
        BlockPos base = s.entity.blockPosition();
        for (BlockPos p : BlockPos.withinManhattan(base.below(), 6, 2, 6)) {
            // Only the first water surface found is tried; if it gives no target, the start fails.
            if (!isWaterSurface(p)) {
                continue;
            }
            BlockPos target = castTarget(s.entity.position(), p.immutable());
            if (target == null) {
                return false;
            }
            s.workPos = target;
            s.fishTicks = 0;
            return true;
        }
        return false;
    }

    /** Water with nothing shown above it. */
    private static boolean isWaterSurface(BlockPos pos) {
        return world.getFluidState(pos).is(FluidTags.WATER)
                && world.getFluidState(pos.above()).isEmpty()
                && GhostBlocks.shownState(world, pos.above()).isAir();
    }

    /**
     * Flood-fills the connected water surface from {@code start} (up to 200
     * blocks within 16 of it) and returns the surface closest to
     * {@link #CAST_DISTANCE} from the caster, no further than
     * {@link #MAX_CAST_DISTANCE}. Outside rivers and oceans, water smaller
     * than {@link #MIN_POND} blocks gives null.
     */
    private static BlockPos castTarget(Vec3 from, BlockPos start) {
        // The biome is read at the starting surface only.
        boolean open = world.getBiome(start).is(BiomeTags.IS_RIVER)
                || world.getBiome(start).is(BiomeTags.IS_OCEAN);
        Set<BlockPos> seen = new HashSet<>(List.of(start));
        Deque<BlockPos> queue = new ArrayDeque<>(seen);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // The search stops near 200 visited surfaces, so any water that size counts as a pond even
        // if it is larger.
        while (!queue.isEmpty() && seen.size() < 200) {
            BlockPos p = queue.poll();
            // This is horizontal distance, since the caster's own height is used. A surface 4.2
            // blocks away scores 0.2 and beats one at 3.5 (0.5), and one at 7.0 is never chosen.
            double distance = Math.sqrt(from.distanceToSqr(p.getX() + 0.5, from.y, p.getZ() + 0.5));
            if (distance <= MAX_CAST_DISTANCE && Math.abs(distance - CAST_DISTANCE) < bestScore) {
                best = p;
                bestScore = Math.abs(distance - CAST_DISTANCE);
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos next = p.relative(side);
                if (next.closerThan(start, 16)
                        && !seen.contains(next) && isWaterSurface(next)) {
                    seen.add(next);
                    queue.add(next);
                }
            }
        }
        // Rivers and oceans are always enough water; other water must be big enough.
        return open || seen.size() >= MIN_POND ? best : null;
    }

    /**
     * Cast, wait, maybe get a bite, reel in, rest. The line starts at the
     * rod tip from {@link ShadowRenderer#rodTip}.
     */
    private static void fish(Shadow s, RandomSource random) {
        ShadowEntity e = s.entity;
        faceBlock(e, s.workPos, 20.0f);
        // The 90-tick cycle: tick 0 casts and decides the bite, 0–11 is flight, and 12–77 floats
        // with a splash at 12. A bite dips the float 0.25 during 45–50, 78–85 reels in, and 86–89
        // shows no float.
        int t = s.fishTicks++ % CAST_PERIOD;
        Vec3 hand = ShadowRenderer.rodTip(e, 1.0f);
        Vec3 water = new Vec3(s.workPos.getX() + 0.5,
                s.workPos.getY() + world.getFluidState(s.workPos).getHeight(world, s.workPos) - 0.1,
                s.workPos.getZ() + 0.5);
        if (t == 0) {
            e.swing(InteractionHand.MAIN_HAND);
            world.playLocalSound(e.getX(), e.getY(), e.getZ(),
                    SoundEvents.FISHING_BOBBER_THROW, SoundSource.NEUTRAL,
                    0.4f * ShadowSkins.loudness(), 0.4f / (random.nextFloat() * 0.4f + 0.8f), false);
            s.bite = random.nextBoolean();
        }
        if (t < CAST_FLIGHT) {
            // (t + 1) / 12 reaches 1 at t = 11, so the float lands exactly on the water. The sine
            // arc peaks 1.5 blocks up halfway.
            float f = (t + 1) / (float) CAST_FLIGHT;
            e.setBobber(hand.lerp(water, f).add(0, Mth.sin(f * Mth.PI) * 1.5, 0));
        } else if (t < REEL_TICK) {
            boolean dipping = s.bite && t >= BITE_TICK && t < BITE_TICK + BITE_TICKS;
            e.setBobber(water.add(0, dipping ? -0.25 : Mth.sin(t * 0.2f) * 0.03, 0));
            if (t == CAST_FLIGHT) {
                splash(water, 0.15f, random);
            } else if (s.bite && t == BITE_TICK) {
                splash(water, 0.25f, random);
            }
        } else if (t < REEL_TICK + REEL_TICKS) {
            if (t == REEL_TICK) {
                e.swing(InteractionHand.MAIN_HAND);
                world.playLocalSound(water.x, water.y, water.z,
                        SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL,
                        0.4f * ShadowSkins.loudness(), 0.4f / (random.nextFloat() * 0.4f + 0.8f), false);
            }
            float f = (t - REEL_TICK + 1) / (float) REEL_TICKS;
            e.setBobber(water.lerp(hand, f)
                    .add(0, Mth.sin(f * Mth.PI) * 0.8, 0));
        } else {
            e.setBobber(null);
        }
    }

    private static void splash(Vec3 water, float volume, RandomSource random) {
        world.playLocalSound(water.x, water.y, water.z,
                SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL,
                volume * ShadowSkins.loudness(), 1.0f + (random.nextFloat() - random.nextFloat()) * 0.4f, false);
        for (int i = 0; i < 6; i++) {
            world.addParticle(ParticleTypes.SPLASH,
                    water.x + random.nextGaussian() * 0.1, water.y + 0.1, water.z + random.nextGaussian() * 0.1,
                    0, 0.05, 0);
        }
    }

    // ---- chopping: the foot of a real log nearby, logs stacked up from it ----

    private static boolean startChop(Shadow s) {
        // Only the foot of a trunk qualifies: a log with no log under it.
        for (BlockPos p : BlockPos.withinManhattan(s.entity.blockPosition(), 8, 2, 8)) {
            if (!world.getBlockState(p).is(BlockTags.LOGS) || world.getBlockState(p.below()).is(BlockTags.LOGS)
                    || !GhostBlocks.canBreak(world, p)) {
                continue;
            }
            s.digQueue = new ArrayDeque<>();
            BlockPos log = p.immutable();
            // Queues up to six logs stacked straight up from the foot.
            for (int i = 0; i < 6 && world.getBlockState(log).is(BlockTags.LOGS); i++, log = log.above()) {
                s.digQueue.add(log);
            }
            // The stand spot is 1.3 blocks from the trunk base, on the side the shadow is on.
            Vec3 away = s.entity.position().subtract(Vec3.atBottomCenterOf(p)).multiply(1, 0, 1).normalize();
            s.target = Vec3.atBottomCenterOf(p).add(away.scale(1.3));
            s.digProgress = 0;
            return true;
        }
        return false;
    }

    // ---- mining: a short tunnel with a torch every few steps ----

    private static boolean startMine(Shadow s, RandomSource random) {
        s.front = Direction.from2DDataValue(random.nextInt(4));
        s.mined = 0;
        s.digQueue = new ArrayDeque<>();
        s.target = null;
        return queueTunnel(s);
    }

    /**
     * Plans the next tunnel step in {@code s.front}: queues the head and feet
     * blocks that are in the way and sets the step as the walk target.
     * Refuses next to any fluid or when a block in the way can't be broken.
     */
    private static boolean queueTunnel(Shadow s) {
        // Each tunnel step is the block in front, at feet and head height.
        BlockPos feet = s.entity.blockPosition().relative(s.front);
        for (BlockPos p : new BlockPos[]{feet, feet.above()}) {
            // Fluid touching either block on any of its six sides refuses the step.
            for (Direction d : Direction.values()) {
                if (!world.getFluidState(p.relative(d)).isEmpty()) {
                    return false;
                }
            }
        }
        if (!isOpen(feet.below()) && !isOpen(feet) && !GhostBlocks.canBreak(world, feet)) {
            return false;
        }
        // The head block is queued first, so it is dug before the feet block.
        for (BlockPos p : new BlockPos[]{feet.above(), feet}) {
            if (isOpen(p)) {
                continue;
            }
            if (!GhostBlocks.canBreak(world, p)) {
                return false;
            }
            s.digQueue.add(p);
        }
        s.target = Vec3.atBottomCenterOf(feet);
        return true;
    }

    private static void dig(Shadow s, RandomSource random) {
        ShadowEntity e = s.entity;
        if (s.digQueue == null) {
            s.activityTicks = 0;
            return;
        }
        if (s.digQueue.isEmpty()) {
            // Mining: once the queue is empty it walks into the dug step, counts it and plans the
            // next one, for at most six steps.
            if (s.activity == Activity.MINE && s.mined < 6 && s.target != null) {
                if (moveToward(s, s.target)) {
                    return;
                }
                s.mined++;
                // A torch goes behind it on every fourth step.
                if (s.mined % 4 == 0) {
                    GhostBlocks.place(world, e.blockPosition().relative(s.front.getOpposite()),
                            Blocks.TORCH.defaultBlockState(), true, e, BUILD_LIFETIME);
                }
                if (queueTunnel(s)) {
                    return;
                }
            }
            s.activityTicks = 0;
            return;
        }
        BlockPos pos = s.digQueue.peek();
        // Chopping walks to its stand spot only while the next log is out of reach; mining does
        // not walk here.
        if (s.activity == Activity.CHOP && e.position().distanceToSqr(Vec3.atCenterOf(pos)) > REACH_SQ
                && moveToward(s, s.target)) {
            return;
        }
        BlockState state = world.getBlockState(pos);
        // A block that can no longer be broken is skipped.
        if (!GhostBlocks.canBreak(world, pos)) {
            stopDigging(s);
            s.digQueue.poll();
            return;
        }
        faceBlock(e, pos, pos.getY() > e.getBlockY() ? -20.0f : 20.0f);
        // Dig time is hardness times 15 ticks, kept between 8 and 60. Hardness 2.0 takes 30 ticks,
        // and 0.5 takes the minimum of 8.
        int total = Mth.clamp((int) (state.getDestroySpeed(world, pos) * 15.0f), 8, 60);
        s.digProgress++;
        if (s.digProgress % 5 == 0) {
            e.swing(InteractionHand.MAIN_HAND);
            SoundType sounds = state.getSoundType();
            world.playLocalSound(pos, sounds.getHitSound(), SoundSource.BLOCKS,
                    (sounds.getVolume() + 1.0f) / 8.0f * ShadowSkins.loudness(),
                    sounds.getPitch() * 0.5f, false);
        }
        // The crack stage grows from 0 to 9. Each shadow's entity id keys its own overlay, and -1
        // removes it.
        world.destroyBlockProgress(e.getId(), pos, s.digProgress * 10 / total);
        if (s.digProgress >= total) {
            world.destroyBlockProgress(e.getId(), pos, -1);
            GhostBlocks.breakBlock(world, pos, e, BUILD_LIFETIME);
            s.digProgress = 0;
            s.digQueue.poll();
        }
    }

    private static void stopDigging(Shadow s) {
        // The level may be gone by now. The overlay is always on the queue head, the block being
        // dug.
        if (s.digQueue != null && !s.digQueue.isEmpty() && world != null) {
            world.destroyBlockProgress(s.entity.getId(), s.digQueue.peek(), -1);
        }
        s.digProgress = 0;
    }

    private static void walk(Shadow s, RandomSource random) {
        if (s.target == null) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Targets lie 2 to 8 blocks from the spawn anchor, so wandering stays around where the
            // shadow appeared.
            double r = 2.0 + random.nextDouble() * (WANDER_RADIUS - 2.0);
            s.target = s.anchor.add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
        }
        if (!moveToward(s, s.target)) {
            s.target = null;
        }
    }

    /** One walking tick toward the target. @return false when there's nothing to walk (arrived or blocked); it stands. */
    private static boolean moveToward(Shadow s, Vec3 target) {
        ShadowEntity e = s.entity;
        double dx = target.x - e.getX(), dz = target.z - e.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // It counts as arrived within 0.3 blocks.
        if (len < 0.3) {
            stand(e);
            return false;
        }
        // Capped at the remaining distance, so a step never passes the target.
        double step = Math.min(WALK_SPEED, len);
        double nx = e.getX() + dx / len * step;
        double nz = e.getZ() + dz / len * step;
        if (!step(s, nx, nz)) {
            stand(e);
            return false;
        }
        float yaw = yawTo(dx, dz);
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
        e.setXRot(0.0f);
        e.walkAnimation.update(0.6f, 0.4f);
        return true;
    }

    /** The ground level a shadow would stand at in column (x, z) near fromY, or Integer.MIN_VALUE. */
    public static int standingY(int x, int z, int fromY) {
        return world == null ? Integer.MIN_VALUE : groundY(x, z, fromY);
    }

    /** The height a shadow stands at on that ground, lifted by any low block it treads on. */
    private static double standHeight(int x, int y, int z) {
        BlockPos below = new BlockPos(x, y - 1, z);
        // A low block under an open spot sets the stand height to that block's top, e.g. a shape
        // topping out at 0.5 under y gives y - 0.5. Otherwise any low shape at y raises it, e.g. a
        // top of 0.0625 gives y + 0.0625.
        if (isPartial(below) && isOpen(new BlockPos(x, y, z))) {
            return y - 1 + lowTop(x, y - 1, z);
        }
        return y + lowTop(x, y, z);
    }

    /**
     * The top of the shown collision shape at the position, relative to the
     * block, or 0 when there is none.
     */
    public static double lowTop(int x, int y, int z) {
        // Also 0 when no level is tracked. A half-height shape gives 0.5.
        if (world == null) {
            return 0.0;
        }
        BlockPos p = new BlockPos(x, y, z);
        VoxelShape shape = GhostBlocks.shownState(world, p).getCollisionShape(world, p);
        return shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y);
    }

    /**
     * The highest spot from {@code fromY + 1} down to {@code fromY - 3} with
     * room for a shadow, solid ground below and no fluid; low blocks count as
     * room.
     */
    private static int groundY(int x, int z, int fromY) {
        for (int y = fromY + 1; y >= fromY - 3; y--) {
            BlockPos p = new BlockPos(x, y, z);
            // The spot may hold a low block, but the ground below must be taller than a low block,
            // so a low block is stood on rather than counted as the floor. Rows from one above to
            // three below are tried, so a step climbs at most one block and drops at most three.
            if ((isOpen(p) || isPartial(p)) && isOpen(p.above())
                    && !isOpen(p.below()) && !isPartial(p.below())
                    && world.getFluidState(p).isEmpty()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;   // cliff, wall top, roof: he stays put
    }

    /** A low block that's part of the ground rather than in the way. */
    private static boolean isPartial(BlockPos pos) {
        VoxelShape shape = GhostBlocks.shownState(world, pos).getCollisionShape(world, pos);
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) <= PARTIAL;
    }

    private static boolean isOpen(BlockPos pos) {
        VoxelShape shape = GhostBlocks.shownState(world, pos).getCollisionShape(world, pos);
        // With LOW at 0.25 and PARTIAL at 0.6, a shape topping out at 0.25 or lower is both open
        // and partial.
        return shape.isEmpty() || shape.max(Direction.Axis.Y) <= LOW;
    }

    private static boolean isWatched(LocalPlayer player, ShadowEntity e) {
        Vec3 toShadow = e.getEyePosition().subtract(player.getEyePosition()).normalize();
        return player.getViewVector(1.0f).dot(toShadow) > LOOK_DOT && player.hasLineOfSight(e);
    }

    private static float yawTo(double dx, double dz) {
        // Converts radians to degrees, then subtracts 90 for yaw, where 0 faces +Z. dx 0, dz 1
        // gives 90 - 90 = 0, and dx 1, dz 0 gives -90.
        return (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
    }

    private static void stand(ShadowEntity e) {
        e.walkAnimation.update(0.0f, 0.4f);
    }

    private static void stareAt(ShadowEntity e, LocalPlayer player) {
        float yaw = yawTo(player.getX() - e.getX(), player.getZ() - e.getZ());
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
        e.setXRot(0.0f);
        stand(e);
    }

    private static void faceBlock(ShadowEntity e, BlockPos pos, float pitch) {
        float yaw = yawTo(pos.getX() + 0.5 - e.getX(), pos.getZ() + 0.5 - e.getZ());
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
        e.setXRot(pitch);
        stand(e);
    }

    /**
     * Spawns a shadow at a fixed spot that does nothing and fades after
     * {@code lifetime} ticks. Returns null when the level is not the current
     * one or the entity can't be created.
     */
    public static ShadowEntity spawnScripted(ClientLevel target, Vec3 pos, float yaw, float pitch,
            boolean crouching, int lifetime, boolean instant) {
        if (target != world) {
            return null;
        }
        ShadowEntity e = MindworksEntities.SHADOW.create(world);
        if (e == null) {
            return null;
        }
        e.setId(nextId--);
        e.moveTo(pos.x, pos.y, pos.z, yaw, pitch);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.setShiftKeyDown(crouching);
        e.setPose(crouching ? Pose.CROUCHING : Pose.STANDING);
        if (instant) {
            e.showInstantly();
        }
        world.addEntity(e);
        Shadow s = new Shadow(e, false);
        // A lifetime of zero or less leaves the shadow under the normal touch, lifetime and
        // activity rules, since only positive values mark it scripted.
        s.scriptedLifetime = lifetime;
        SHADOWS.add(s);
        LOG.debug("scripted spawn id={} at {}", e.getId(), pos);
        return e;
    }

    /** Makes one of the director's own shadows dissolve early, however it was moving. */
    public static void fade(ShadowEntity entity, int ticks) {
        for (Shadow s : SHADOWS) {
            // Matched by identity; an entity the director does not hold is left alone.
            if (s.entity == entity) {
                fadeOut(s, ticks);
            }
        }
    }

    /**
     * A dry spot near the water, within the shore distance range from the
     * player, with room to stand and solid ground below.
     */
    private static BlockPos findShore(BlockPos water, LocalPlayer player) {
        for (BlockPos p : BlockPos.withinManhattan(water, 16, 3, 16)) {
            // Distance from the candidate block's center to the player must stay between 12 and 40
            // blocks.
            double d = p.distToCenterSqr(player.position());
            if (d < SHORE_MIN_DISTANCE_SQ || d > SHORE_MAX_DISTANCE_SQ) {
                continue;
            }
            // Dry at the spot and below it, room for feet and head, and a floor that is not open.
            if (world.getFluidState(p).isEmpty() && world.getFluidState(p.below()).isEmpty()
                    && isOpen(p) && isOpen(p.above()) && !isOpen(p.below())) {
                return p.immutable();
            }
        }
        return null;
    }

    /** Underground: no sky above the head and more than six blocks below the surface. */
    private static boolean isUnderground(LocalPlayer player) {
        BlockPos head = player.blockPosition().above();
        // The heightmap top of the column must be more than six blocks above the feet.
        return !world.canSeeSky(head)
                && world.getHeight(Heightmap.Types.MOTION_BLOCKING, head.getX(), head.getZ()) - player.getY() > 6;
    }

    private static void spawn(Minecraft client, LocalPlayer player, RandomSource random) {
        boolean cave = isUnderground(player);
        // Turns the vertical FOV setting into a horizontal half-angle. FOV 70 on a 16:9 window
        // gives atan(tan 35° × 1.778) ≈ 51 degrees. Shadows spawn at 75 to 90 percent of that,
        // about 38 to 46 degrees off the look direction.
        double aspect = (double) client.getWindow().getWidth() / client.getWindow().getHeight();
        double halfFov = Math.toDegrees(Math.atan(
                Math.tan(Math.toRadians(client.options.fov().get() / 2.0)) * aspect));
        // Underground, several spots are tried.
        attempts:
        for (int attempt = 0; attempt < (cave ? 12 : 1); attempt++) {
            float side = random.nextBoolean() ? 1.0f : -1.0f;
            // Near the edge of the horizontal field of view.
            float yaw = player.getYRot() + side
                    * (float) (halfFov * (0.75 + random.nextDouble() * 0.15));
            // Closer in caves, farther outside.
            double distance = cave ? 10.0 + random.nextDouble() * 10.0
                    : 20.0 + random.nextDouble() * 12.0;
            double rad = Math.toRadians(yaw);
            // Moves along the yaw direction: -sin for x, +cos for z.
            double x = player.getX() - Math.sin(rad) * distance;
            double z = player.getZ() + Math.cos(rad) * distance;
            // Underground, the walking ground search starts two blocks above the player. Outside,
            // it searches down from the heightmap top.
            int y = cave ? groundY(Mth.floor(x), Mth.floor(z), player.getBlockY() + 2)
                    : realGround(Mth.floor(x), Mth.floor(z),
                            world.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z)));
            // Real ground, not too far up or down, and in caves not under open sky.
            if ((!cave || y == Integer.MIN_VALUE || !GhostBlocks.isGhost(BlockPos.containing(x, y - 1, z)))
                    && y != Integer.MIN_VALUE && y > world.getMinBuildHeight()
                    && Math.abs(y - player.getY()) <= (cave ? 6 : 12)
                    && (!cave || !world.canSeeSky(BlockPos.containing(x, y + 1, z)))) {
                // Outside, realGround stops on fluid, so fluid under the feet means the column's
                // top is water.
                boolean onWater = !cave && !world.getFluidState(BlockPos.containing(x, y - 1, z)).isEmpty();
                // On water at critical state it haunts there; otherwise it moves to the shore.
                boolean haunt = onWater && ClientMindState.isCritical();
                boolean shore = false;
                if (onWater && !haunt) {
                    BlockPos land = findShore(BlockPos.containing(x, y, z), player);
                    if (land == null) {
                        continue attempts;   // try another angle
                    }
                    x = land.getX() + 0.5;
                    y = land.getY();
                    z = land.getZ() + 0.5;
                    shore = true;
                }
                ShadowEntity e = MindworksEntities.SHADOW.create(world);
                if (e == null) {
                    return;
                }
                // Negative ids keep clear of the server's entity ids.
                e.setId(nextId--);
                e.moveTo(x, standHeight(Mth.floor(x), y, Mth.floor(z)), z,
                        random.nextFloat() * 360.0f, 0.0f);
                world.addEntity(e);
                Shadow s = new Shadow(e, cave);
                s.wood = WoodPalette.detect(world, e.blockPosition());
                // On the shore it picks an activity right away.
                s.shore = shore;
                // It starts as WALK with one tick left, so the first act() on the shore goes
                // straight into the shore branch.
                s.activityTicks = shore ? 1 : 40 + random.nextInt(60);
                hold(s, ItemStack.EMPTY);
                if (haunt) {
                    s.activity = Activity.HAUNT;
                    s.activityTicks = Integer.MAX_VALUE;
                    s.age = MAX_LIFETIME - HAUNT_LIFETIME;   // leaves HAUNT_LIFETIME ticks to live
                    hold(s, new ItemStack(Items.IRON_SWORD));
                }
                SHADOWS.add(s);
                LOG.debug("spawn id={} cave={} shore={} haunt={} wood={} at {} {} {} ({} blocks)",
                        e.getId(), cave, shore, haunt, BuiltInRegistries.BLOCK.getKey(s.wood.planks().getBlock()),
                        (int) x, y, (int) z, (int) distance);
                return;
            }
        }
        LOG.debug("skip spawn: no ground found (cave={})", cave);
    }

}
