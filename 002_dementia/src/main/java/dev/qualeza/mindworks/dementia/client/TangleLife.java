/*
 * Drives one shadow figure on the client along a street grid at height 64. plan picks a start
 * point and goal for a given Kind, or returns null when nothing suits; attach then binds the
 * entity; tick advances it once per tick until it returns false; end releases what it claimed.
 * Strollers, runners and archers wander from crossing to crossing, and bow carriers stop to aim at
 * the player. Sleepers lie on a claimed bed, and gnawers chip away a patch of wall. Builders
 * either raise a solo ghost house beside a crafting table and tear it down again, or join a crew
 * of up to three growing a shared house. The static SITES, BEDS and CREWS collections are shared
 * by every life, so no two solo builders take the same cell and no two sleepers take the same bed.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.shadow.GhostBlocks;
import dev.qualeza.mindworks.client.shadow.HousePlan;
import dev.qualeza.mindworks.client.shadow.WoodPalette;
import dev.qualeza.mindworks.dementia.tangle.TangleLayout;
import dev.qualeza.mindworks.entity.ShadowEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class TangleLife {

    /**
     * Every waypoint, hop base and ring spot sits at this height, so shadows never follow the
     * terrain.
     */
    private static final int GROUND_Y = 64;

    /**
     * Blocks moved per tick by walk; RUN_SPEED is nearly four times this.
     */
    private static final double WALK_SPEED = 0.07;

    private static final double RUN_SPEED = 0.26;

    /**
     * Length in ticks of one hop arc; together with HOP_HEIGHT it gives an arc in walk that peaks
     * 1.25 blocks up halfway through.
     */
    private static final int HOP_TICKS = 11;

    private static final double HOP_HEIGHT = 1.25;

    private static final double BOW_CHANCE = 0.15;

    /**
     * Solo builders place at most one ghost block each time stageTicks reaches a multiple of six.
     */
    private static final int PLACE_INTERVAL = 6;

    /**
     * Lifetime handed to GhostBlocks for every ghost block this class places or breaks.
     */
    private static final int GHOST_LIFETIME = 4800;

    /**
     * Squared so it compares directly with distanceToSqr; a builder within 4.5 blocks of a block's
     * center works without walking.
     */
    private static final double REACH_SQ = 4.5 * 4.5;

    enum Kind { STROLL, RUN, ARCHER, SLEEP, BUILD, GNAW }

    /**
     * Builders use GO, CRAFT, BUILD, ADMIRE and TEAR; crew builders use GO, BUILD and ADMIRE;
     * gnawers use GO and BREAK; wanderers switch between GO and AIM.
     */
    private enum Stage { GO, CRAFT, BUILD, ADMIRE, TEAR, BREAK, AIM }

    /**
     * Cell keys claimed by solo builders; plan skips these cells, and tearing down or end releases
     * them.
     */
    private static final Set<Long> SITES = new HashSet<>();

    /**
     * Bed head positions already held by a sleeper.
     */
    private static final Set<BlockPos> BEDS = new HashSet<>();

    /**
     * Shared state of up to CREW_MAX builders raising one growing house.
     */
    private static final class Crew {

        /**
         * Value of TangleHouses.grown at which building stops, drawn from 0.4 up to 0.8 when the
         * crew is made.
         */
        final float stopAt;

        /**
         * Live members; end decrements it and fades the house when it reaches zero.
         */
        int members;

        /**
         * Game time at which building stopped, or -1 while still building; once set, no new member
         * joins and every member admires until ADMIRE_TICKS have passed since this time.
         */
        long stoppedAt = -1;

        Crew(final float stopAt) {

            this.stopAt = stopAt;
        }
    }

    /**
     * Keyed by the house key that TangleHouses.grow returns.
     */
    private static final Map<Long, Crew> CREWS = new HashMap<>();

    private static final int CREW_MAX = 3;

    /**
     * Each crew member adds one block every four ticks.
     */
    private static final int RAISE_TICKS = 4;

    /**
     * Radius of the circle of standing spots that crew members take around the house center.
     */
    private static final double RING = 10.5;

    private static final int ADMIRE_TICKS = 100;

    /**
     * Largest distance from the requested point for a new site, a joined crew or a gnawed wall.
     */
    private static final double SITE_RANGE = 44;
    /**
     * Bow carriers only start aiming when the player is within 32 blocks.
     */
    private static final double AIM_RANGE_SQ = 32 * 32;

    final Kind kind;

    /**
     * routeTo plans from this point rather than from the current position, so it is only used
     * while plan sets the life up.
     */
    final Vec3 spawn;

    /**
     * Set by attach; tick dereferences it, so attach must come first.
     */
    private ShadowEntity shadow;

    private Stage stage = Stage.GO;

    /**
     * Waypoints walked in order; a waypoint is dropped once walk reports it reached.
     */
    private final Deque<Vec3> route = new ArrayDeque<>();

    /**
     * Set only for the default kinds, which are also the only ones that call stroll.
     */
    private Direction heading;

    /**
     * Ticks since the current stage began; it also times the periodic swings and placements.
     */
    private int stageTicks;

    /**
     * Total ticks alive; drives the hop phase.
     */
    private int age;

    /**
     * Ticks left before the next aim; it only counts down while bow is true.
     */
    private int nextAim;

    private boolean bow;

    /**
     * Claimed bed head for SLEEP, released in end.
     */
    private BlockPos bed;

    /**
     * Solo build anchor: the crafting table position and the center passed to HousePlan.
     */
    private BlockPos table;

    /**
     * Facing of the solo house; the builder first stands two blocks on the opposite side of the
     * table.
     */
    private Direction front;

    /**
     * Claimed SITES key, or Long.MIN_VALUE when none.
     */
    private long site = Long.MIN_VALUE;

    /**
     * Crew house key, or Long.MIN_VALUE for solo builders; tick uses it to choose raise over
     * build.
     */
    private long house = Long.MIN_VALUE;

    /**
     * Remaining steps from HousePlan.build, created when CRAFT ends.
     */
    private Deque<HousePlan.Step> plan;

    /**
     * Stack of ghost positions actually placed, with the table at the bottom, so tearing down pops
     * them in reverse and the table goes last.
     */
    private final Deque<BlockPos> placed = new ArrayDeque<>();

    /**
     * Queue of blocks to gnaw, with the chosen wall block first.
     */
    private final Deque<BlockPos> breaking = new ArrayDeque<>();

    /**
     * Ticks spent on the head of breaking; reset whenever that head changes.
     */
    private int breakProgress;

    private TangleLife(final Kind kind, final Vec3 spawn) {

        this.kind = kind;

        this.spawn = spawn;
    }

    /**
     * Creates a life of the given kind near the given point and claims any bed, site or crew slot
     * it uses. It returns null when there is no slot or no suitable place; end releases those
     * claims.
     */
    static @Nullable TangleLife plan(final Kind kind, final ClientLevel level, final Vec3 near, final RandomSource random) {

        final Integer slot = TangleHouses.slot();

        if (slot == null) {

            return null;
        }

        switch (kind) {

            case SLEEP -> {

                final List<BlockPos> beds = TangleHouses.beds(near, 48);

                // Beds within 8 blocks of near are dropped, as are beds another sleeper holds.
                beds.removeIf(pos -> pos.closerToCenterThan(near, 8) || BEDS.contains(pos));

                if (beds.isEmpty()) {

                    return null;
                }

                final BlockPos head = beds.get(random.nextInt(beds.size()));

                final TangleLife life = new TangleLife(kind, new Vec3(head.getX() + 0.5, head.getY() + 0.6875, head.getZ() + 0.5));

                life.bed = head;

                BEDS.add(head);

                return life;
            }

            case BUILD -> {

                // Once TangleHouses.houseRemembered is true, the builder joins or starts a crew
                // house instead of a solo site.
                if (TangleHouses.houseRemembered()) {

                    return planHouse(level, slot, near, random);
                }

                final int ci = TangleLayout.cellI(slot, near.x);

                final int cj = TangleLayout.cellJ(near.z);

                // Up to 12 random cells within two cells of the current one on each axis are
                // tried; from cell (3, 5), i ranges 1 to 5 and j ranges 3 to 7.
                for (int tries = 0; tries < 12; tries++) {

                    final int i = ci + random.nextInt(5) - 2;

                    final int j = cj + random.nextInt(5) - 2;

                    final long key = TangleLayout.key(i, j);

                    if (!TangleHouses.openCell(i, j) || SITES.contains(key)) {

                        continue;
                    }

                    // Cells are 24 blocks wide, and each slot starts 8192 blocks further along x,
                    // so slot 1, cell (2, -1) is centered at x 8240, z -24.
                    final BlockPos center = new BlockPos(slot * 8192 + i * 24, GROUND_Y, j * 24);

                    if (!center.closerToCenterThan(near, SITE_RANGE) || !clearPlain(level, center)) {

                        continue;
                    }

                    // The builder enters from the street nearest a point 12 blocks toward +z of
                    // the center.
                    final Vec3 start = onStreet(slot, Vec3.atBottomCenterOf(center).add(0, 0, 12.0));

                    final TangleLife life = new TangleLife(kind, start);

                    life.site = key;

                    life.table = center;

                    life.front = Direction.Plane.HORIZONTAL.getRandomDirection(random);

                    SITES.add(key);

                    // It walks to the spot two blocks behind the table, opposite front, where it
                    // will craft.
                    life.routeTo(slot, Vec3.atBottomCenterOf(center.relative(life.front.getOpposite(), 2)));

                    return life;
                }

                return null;
            }

            case GNAW -> {

                final TangleHouses.Wall wall = TangleHouses.wall(near, SITE_RANGE, random);

                if (wall == null) {

                    return null;
                }

                final Vec3 stand = Vec3.atBottomCenterOf(wall.stand());

                final TangleLife life = new TangleLife(kind, onStreet(slot, stand));

                life.breaking.add(wall.block());

                // side points from the standing spot to the wall block, and across turns it a
                // quarter clockwise, so the extra blocks lie along the wall face.
                final Direction side = Direction.getNearest(wall.block().getX() - wall.stand().getX(), 0.0F, wall.block().getZ() - wall.stand().getZ());

                final Direction across = side.getClockWise();

                // Each of the five neighbours (the block above, the blocks beside, and the blocks
                // above those) joins the queue with a 3 in 4 chance, so a patch holds one to six
                // blocks.
                for (final BlockPos pos : List.of(

                        wall.block().above(), wall.block().relative(across), wall.block().relative(across).above(), wall.block().relative(across.getOpposite()), wall.block().relative(across.getOpposite()).above()
                )) {

                    if (random.nextInt(4) != 0) {

                        life.breaking.add(pos);
                    }
                }

                life.routeTo(slot, stand);

                return life;
            }

            default -> {

                // Wanderers start on the street nearest a random point 12 to 40 blocks from near,
                // at any angle.
                final double angle = random.nextDouble() * Math.PI * 2;

                final double distance = 12 + random.nextDouble() * 28;

                final Vec3 start = onStreet(slot, near.add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance));

                final TangleLife life = new TangleLife(kind, start);

                life.heading = Direction.Plane.HORIZONTAL.getRandomDirection(random);

                // Archers always carry a bow; other wanderers get one 15% of the time, and that
                // also lets them aim.
                life.bow = kind == Kind.ARCHER || random.nextDouble() < BOW_CHANCE;

                // The first aim comes after 60 to 159 ticks.
                life.nextAim = 60 + random.nextInt(100);

                return life;
            }
        }
    }

    /**
     * Joins the first crew whose house is still growing, has room, has not stopped and is within
     * range. Otherwise it tries up to 12 nearby cells and starts a new growing house with a fresh
     * crew. The builder walks to a random spot on the ring.
     */
    private static @Nullable TangleLife planHouse(final ClientLevel level, final int slot, final Vec3 near, final RandomSource random) {

        long key = Long.MIN_VALUE;

        for (final Map.Entry<Long, Crew> entry : CREWS.entrySet()) {

            final Vec3 center = TangleHouses.growingCenter(entry.getKey());

            final Crew crew = entry.getValue();

            if (center != null && crew.members < CREW_MAX && crew.stoppedAt < 0 && center.closerThan(near, SITE_RANGE)) {

                key = entry.getKey();

                break;
            }
        }

        if (key == Long.MIN_VALUE) {

            final int ci = TangleLayout.cellI(slot, near.x);

            final int cj = TangleLayout.cellJ(near.z);

            for (int tries = 0; tries < 12 && key == Long.MIN_VALUE; tries++) {

                final int i = ci + random.nextInt(5) - 2;

                final int j = cj + random.nextInt(5) - 2;

                if (TangleHouses.canGrow(i, j)) {

                    final BlockPos center = TangleHouses.cellCenter(i, j);

                    if (center.closerToCenterThan(near, SITE_RANGE) && clearPlain(level, center)) {

                        key = TangleHouses.grow(i, j, random);

                        // Each crew's stopAt falls between 0.4 and 0.8, so houses are left at
                        // different stages.
                        CREWS.put(key, new Crew(0.4F + random.nextFloat() * 0.4F));
                    }
                }
            }
        }

        // If no crew was found or grown, or the house has no growing center, no life is made.
        final Vec3 center = key == Long.MIN_VALUE ? null : TangleHouses.growingCenter(key);

        if (center == null) {

            return null;
        }

        final TangleLife life = new TangleLife(Kind.BUILD, onStreet(slot, center.add(0, 0, 12.0)));

        life.house = key;

        // Counted here and uncounted in end.
        CREWS.get(key).members++;

        life.routeTo(slot, ringSpot(center, random.nextDouble() * Math.PI * 2));

        return life;
    }

    /**
     * For example, angle 0 gives x = center.x + 10.5 and z = center.z.
     */
    private static Vec3 ringSpot(final Vec3 center, final double angle) {

        return new Vec3(center.x + Math.cos(angle) * RING, GROUND_Y, center.z + Math.sin(angle) * RING);
    }

    /**
     * Binds the entity that this life drives. Sleepers are posed lying on their claimed bed, and
     * the main hand shows a bow only when bow is true.
     */
    void attach(final ShadowEntity entity) {

        shadow = entity;

        if (kind == Kind.SLEEP) {

            shadow.setPose(Pose.SLEEPING);
            shadow.setSleepingPos(bed);
        }

        shadow.setItemSlot(EquipmentSlot.MAINHAND, bow ? new ItemStack(Items.BOW) : ItemStack.EMPTY);
    }

    /**
     * Advances the life one tick and returns false once it is finished. That happens when the slot
     * is gone, a solo build or crew house is done, the table cannot be placed, or a gnawer has
     * lingered 60 ticks with nothing left to break.
     */
    boolean tick(final ClientLevel level, final LocalPlayer player, final RandomSource random) {

        // Both counters advance before dispatch, so a new stage sees stageTicks 1 on its first
        // tick.
        age++;

        stageTicks++;

        final Integer slot = TangleHouses.slot();

        if (slot == null) {

            return false;
        }

        return switch (kind) {

            case STROLL, ARCHER -> {

                // An aim lasts 50 ticks, tracking the player every tick, and then the archer walks
                // on.
                if (stage == Stage.AIM) {

                    aim(player);

                    if (stageTicks > 50) {

                        shadow.setAiming(false);

                        stage = Stage.GO;

                        // Later aims come every 100 to 239 ticks.
                        nextAim = 100 + random.nextInt(140);
                    }

                } else if (bow && --nextAim <= 0 && shadow.distanceToSqr(player) < AIM_RANGE_SQ) {

                    stage = Stage.AIM;

                    stageTicks = 0;

                    shadow.setAiming(true);

                } else {

                    stroll(slot, random, WALK_SPEED, false);
                }

                yield true;
            }

            case RUN -> {

                stroll(slot, random, RUN_SPEED, true);

                yield true;
            }

            // Sleepers never move and never finish on their own.
            case SLEEP -> true;

            case BUILD -> house != Long.MIN_VALUE ? raise(level, random) : build(level, player, random);

            case GNAW -> gnaw(level, random);
        };
    }

    /**
     * Releases every shared claim. Removing the Long.MIN_VALUE sentinels finds nothing, so this
     * works for every kind.
     */
    void end(final ClientLevel level) {

        SITES.remove(site);

        final Crew crew = CREWS.get(house);

        // When the last member leaves, the house is faded and the crew dropped.
        if (crew != null && --crew.members <= 0) {

            TangleHouses.fadeGrowing(house);

            CREWS.remove(house);
        }

        if (bed != null) {

            BEDS.remove(bed);
        }

        // Clears the crack overlay, which is keyed by the shadow's id, if a block was half broken.
        if (!breaking.isEmpty() && breakProgress > 0 && shadow != null) {

            level.destroyBlockProgress(shadow.getId(), breaking.peek(), -1);
        }
    }

    /**
     * Walks from crossing to crossing. With no waypoint it turns 25% clockwise, 25%
     * counter-clockwise, 8% back, or else keeps straight, then queues the next crossing along that
     * heading.
     */
    private void stroll(final int slot, final RandomSource random, final double speed, final boolean hop) {

        if (route.isEmpty()) {

            final double r = random.nextDouble();

            if (r < 0.25) {

                heading = heading.getClockWise();

            } else if (r < 0.5) {

                heading = heading.getCounterClockWise();

            } else if (r < 0.58) {

                heading = heading.getOpposite();
            }

            final Vec3 here = onStreet(slot, shadow.position());

            // These tell whether the shadow stands on a street running along x (z near a line) or
            // along z.
            final boolean alongX = Math.abs(here.z - lineZ(here.z)) < 0.6;

            final boolean alongZ = Math.abs(here.x - lineX(slot, here.x)) < 0.6;

            // A heading that does not run along the street underfoot turns a quarter clockwise.
            // Mid-block this picks the street's own axis, while at a crossing both axes are
            // allowed.
            if (heading.getAxis() == Direction.Axis.X && !alongX || heading.getAxis() == Direction.Axis.Z && !alongZ) {

                heading = heading.getClockWise();
            }

            // Looking 12.5 blocks ahead, past half of a 24-block cell, snaps to the next crossing:
            // from x 36.5 heading east, the target x is lineX(49), which is 60.5.
            final double ahead = 12.5;

            route.add(new Vec3(lineX(slot, here.x + heading.getStepX() * ahead), GROUND_Y, lineZ(here.z + heading.getStepZ() * ahead)));
        }

        // A reached waypoint is dropped, so the next tick chooses a new heading.
        if (!walk(route.peek(), speed, hop)) {

            route.poll();
        }
    }

    /**
     * Queues a street-bound path from the snapped spawn to target. If both lie on one street, it
     * follows that street. Otherwise it goes to the nearest x line, along it to target's z line,
     * across to target's x, and then to target.
     */
    private void routeTo(final int slot, final Vec3 target) {

        final Vec3 from = onStreet(slot, spawn);

        final double x = lineX(slot, from.x);

        final double targetZ = lineZ(target.z);

        if (Math.abs(from.z - targetZ) < 0.6) {

            route.add(new Vec3(target.x, GROUND_Y, targetZ));

            route.add(target);

        } else if (Math.abs(from.x - lineX(slot, target.x)) < 0.6) {

            route.add(new Vec3(from.x, GROUND_Y, target.z));

            route.add(target);

        } else {

            // The first leg is skipped when the spawn already sits on its x line.
            if (Math.abs(from.x - x) > 0.6) {

                route.add(new Vec3(x, GROUND_Y, from.z));
            }

            route.add(new Vec3(x, GROUND_Y, targetZ));

            route.add(new Vec3(target.x, GROUND_Y, targetZ));

            route.add(target);
        }
    }

    /**
     * Drops every waypoint already reached and takes one step toward the next. Returns true while
     * a waypoint remains and false once the route is done.
     */
    private boolean followRoute(final double speed) {

        while (!route.isEmpty() && !walk(route.peek(), speed, false)) {

            route.poll();
        }

        return !route.isEmpty();
    }

    /**
     * Moves at most speed toward target in the horizontal plane, never overshooting, and turns the
     * body toward the move. Within 0.3 blocks it returns false without moving, which callers treat
     * as arrival.
     */
    private boolean walk(final Vec3 target, final double speed, final boolean hop) {

        final double dx = target.x - shadow.getX();

        final double dz = target.z - shadow.getZ();

        final double len = Math.sqrt(dx * dx + dz * dz);

        if (len < 0.3) {

            shadow.walkAnimation.update(0, 0.4F);

            return false;
        }

        final double step = Math.min(speed, len);

        double y = GROUND_Y;

        if (hop) {

            // t runs from 0 to 10/11 over each HOP_TICKS window; 4·h·t(1−t) is 0 at t 0 and peaks
            // at 1.25 when t is 0.5.
            final double t = (age % HOP_TICKS) / (double)HOP_TICKS;

            y += 4 * HOP_HEIGHT * t * (1 - t);
        }

        shadow.setPos(shadow.getX() + dx / len * step, y, shadow.getZ() + dz / len * step);

        // Minecraft yaw zero faces +z, while atan2 measures from +x, hence the 90 degree shift.
        final float yaw = (float)(Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;

        shadow.setYRot(yaw);

        shadow.setYBodyRot(yaw);

        shadow.setYHeadRot(yaw);

        shadow.setXRot(0);

        // Animation speed scales with movement: walking at 0.07 gives 0.7, and running is capped
        // at 1.
        shadow.walkAnimation.update((float)Math.min(speed * 10, 1), 0.4F);

        return true;
    }

    /**
     * Turns the body and head toward the player's eyes and stands still. The pitch is negated, so
     * a player above gives a negative, upward-looking pitch.
     */
    private void aim(final LocalPlayer player) {

        final double dx = player.getX() - shadow.getX();

        final double dy = player.getEyeY() - shadow.getEyeY();

        final double dz = player.getZ() - shadow.getZ();

        final float yaw = (float)(Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;

        final float pitch = (float)-(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);

        shadow.setYRot(yaw);

        shadow.setYBodyRot(yaw);

        shadow.setYHeadRot(yaw);

        shadow.setXRot(pitch);

        shadow.walkAnimation.update(0, 0.4F);
    }

    /**
     * Turns toward the center of a block with a given pitch and stands still.
     */
    private void face(final BlockPos pos, final float pitch) {

        final float yaw = (float)(Mth.atan2(pos.getZ() + 0.5 - shadow.getZ(), pos.getX() + 0.5 - shadow.getX()) * Mth.RAD_TO_DEG) - 90;

        shadow.setYRot(yaw);

        shadow.setYBodyRot(yaw);

        shadow.setYHeadRot(yaw);

        shadow.setXRot(pitch);

        shadow.walkAnimation.update(0, 0.4F);
    }

    /**
     * Solo builder: walk to the table spot, place the table, craft, place the plan, admire, then
     * tear everything down.
     */
    private boolean build(final ClientLevel level, final LocalPlayer player, final RandomSource random) {

        switch (stage) {

            case GO -> {

                if (followRoute(WALK_SPEED)) {

                    return true;
                }

                face(table, 35);

                // If the crafting table cannot be placed, the life ends at once with nothing to
                // tear down.
                if (!GhostBlocks.place(level, table, Blocks.CRAFTING_TABLE.defaultBlockState(), true, shadow, GHOST_LIFETIME)) {

                    return false;
                }

                placed.push(table);

                stage = Stage.CRAFT;

                stageTicks = 0;
            }

            case CRAFT -> {

                face(table, 35);

                // Swings every 12 ticks for 60 ticks, then builds the plan.
                if (stageTicks % 12 == 0) {

                    shadow.swing(InteractionHand.MAIN_HAND);
                }

                if (stageTicks > 60) {

                    // WoodPalette.detect reads the level around the table, so the plan's blocks
                    // come from what is found there.
                    plan = HousePlan.build(table, front, WoodPalette.detect(level, table));

                    stage = Stage.BUILD;

                    stageTicks = 0;
                }
            }

            case BUILD -> {

                if (plan.isEmpty()) {

                    shadow.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

                    stage = Stage.ADMIRE;

                    stageTicks = 0;

                    return true;
                }

                final HousePlan.Step step = plan.peek();

                // Clear steps and spots already showing a non-air block are skipped on the same
                // tick without a swing.
                if (step.isClear() || !GhostBlocks.shownState(level, step.pos()).isAir()) {

                    plan.poll();

                    return true;
                }

                shadow.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(step.state().getBlock().asItem()));

                final Vec3 stand = HousePlan.standSpot(table, step.pos(), front);

                // The builder walks toward the step's stand spot only while out of reach. If it
                // arrives there still out of reach, it places from the stand spot anyway.
                if (shadow.position().distanceToSqr(Vec3.atCenterOf(step.pos())) > REACH_SQ &&
                            walk(new Vec3(stand.x, GROUND_Y, stand.z), WALK_SPEED, false)) {

                    return true;
                }

                face(step.pos(), step.pos().getY() > shadow.getBlockY() + 1 ? -30 : 30);

                if (stageTicks % PLACE_INTERVAL == 0) {

                    shadow.swing(InteractionHand.MAIN_HAND);

                    // A step is consumed even when placing fails; only successful positions are
                    // recorded for tearing down.
                    if (GhostBlocks.place(level, step.pos(), step.state(), false, shadow, GHOST_LIFETIME)) {

                        placed.push(step.pos());
                    }

                    plan.poll();
                }
            }

            case ADMIRE -> {

                if (stageTicks > ADMIRE_TICKS) {

                    stage = Stage.TEAR;

                    stageTicks = 0;
                }

                shadow.walkAnimation.update(0, 0.4F);
            }

            case TEAR -> {

                if (placed.isEmpty()) {

                    // Releases the cell as soon as the house is gone; the later removal in end
                    // finds nothing.
                    SITES.remove(site);

                    return false;
                }

                final BlockPos pos = placed.peek();

                // Positions that are no longer ghosts are popped without a swing.
                if (!GhostBlocks.isGhost(pos)) {

                    placed.pop();

                    return true;
                }

                final Vec3 stand = HousePlan.standSpot(table, pos, front);

                if (shadow.position().distanceToSqr(Vec3.atCenterOf(pos)) > REACH_SQ &&
                            walk(new Vec3(stand.x, GROUND_Y, stand.z), WALK_SPEED, false)) {

                    return true;
                }

                face(pos, pos.getY() > shadow.getBlockY() + 1 ? -30 : 30);

                // One block is broken every 8 ticks, so a 40-block house takes about 320 ticks to
                // clear.
                if (stageTicks % 8 == 0) {

                    shadow.swing(InteractionHand.MAIN_HAND);

                    GhostBlocks.breakBlock(level, pos, shadow, GHOST_LIFETIME);

                    placed.pop();
                }
            }

            default -> {

                return false;
            }
        }

        return true;
    }

    /**
     * Crew member: walk to a ring spot, add the house's next blocks, then admire. Returns false
     * once the crew or center is gone, or the shared admiring time has passed.
     */
    private boolean raise(final ClientLevel level, final RandomSource random) {

        final Crew crew = CREWS.get(house);

        final Vec3 center = TangleHouses.growingCenter(house);

        if (crew == null || center == null) {

            return false;
        }

        switch (stage) {

            case GO -> {

                if (followRoute(WALK_SPEED)) {

                    return true;
                }

                stage = Stage.BUILD;

                stageTicks = 0;
            }

            case BUILD -> {

                final Map.Entry<BlockPos, BlockState> next = TangleHouses.nextBlock(house);

                // The first member to see the house finished or past stopAt records the stop time
                // for the whole crew, so every member admires from its next BUILD tick.
                if (crew.stoppedAt < 0 && (next == null || TangleHouses.grown(house) >= crew.stopAt)) {

                    crew.stoppedAt = level.getGameTime();
                }

                // Because of the stop check, next is never null below this point.
                if (crew.stoppedAt >= 0) {

                    shadow.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

                    stage = Stage.ADMIRE;

                    return true;
                }

                if (followRoute(WALK_SPEED)) {

                    return true;
                }

                // After 80 ticks in place, each tick has a 1 in 80 chance of moving 0.6 to 1.2
                // radians either way along the ring. At radius 10.5 that is about 6.3 to 12.6
                // blocks of arc.
                if (stageTicks > 80 && random.nextInt(80) == 0) {

                    final double angle = Mth.atan2(shadow.getZ() - center.z, shadow.getX() - center.x) +
                            (random.nextBoolean() ? 1 : -1) * (0.6 + random.nextDouble() * 0.6);

                    route.add(ringSpot(center, angle));

                    stageTicks = 0;

                    return true;
                }

                final BlockPos pos = next.getKey();

                shadow.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(next.getValue().getBlock().asItem()));

                face(pos, pos.getY() > shadow.getBlockY() + 1 ? -25 : 25);

                // Each member adds a block every RAISE_TICKS, so a full crew adds up to three
                // blocks per four ticks.
                if (stageTicks % RAISE_TICKS == 0) {

                    shadow.swing(InteractionHand.MAIN_HAND);

                    final SoundType sounds = next.getValue().getSoundType();

                    level.playLocalSound(pos, sounds.getPlaceSound(), SoundSource.BLOCKS, (sounds.getVolume() + 1) / 4, sounds.getPitch() * 0.8F, false);

                    TangleHouses.growNext(house);
                }
            }

            case ADMIRE -> {

                face(BlockPos.containing(center.add(0, 3, 0)), -10);

                // Every member times out against the same stoppedAt, however late it arrived, and
                // the first to do so fades the house.
                if (level.getGameTime() - crew.stoppedAt > ADMIRE_TICKS) {

                    TangleHouses.fadeGrowing(house);

                    return false;
                }
            }

            default -> {

                return false;
            }
        }

        return true;
    }

    /**
     * Gnawer: walk to the standing spot, then break the queued blocks one by one with crack
     * overlay and sounds.
     */
    private boolean gnaw(final ClientLevel level, final RandomSource random) {

        if (stage == Stage.GO) {

            if (followRoute(WALK_SPEED)) {

                return true;
            }

            stage = Stage.BREAK;

            stageTicks = 0;
        }

        // Blocks that TangleHouses.copyBlock no longer reports are skipped, and progress restarts
        // for the next one.
        while (!breaking.isEmpty() && TangleHouses.copyBlock(breaking.peek()) == null) {

            breaking.poll();

            breakProgress = 0;
        }

        if (breaking.isEmpty()) {

            // With nothing left, the gnawer lingers until 60 ticks after its last break or its
            // arrival.
            return stageTicks < 60;
        }

        final BlockPos pos = breaking.peek();

        final BlockState state = TangleHouses.copyBlock(pos);

        face(pos, pos.getY() > shadow.getBlockY() ? -20 : 20);

        // Break time is 15 ticks per point of destroy speed, clamped to 10..60: speed 2.0 gives
        // 30, 0.5 gives 7 raised to 10, and a negative speed also gives 10.
        final int total = Mth.clamp((int)(state.getDestroySpeed(level, pos) * 15), 10, 60);

        breakProgress++;

        if (breakProgress % 5 == 0) {

            shadow.swing(InteractionHand.MAIN_HAND);

            final SoundType sounds = state.getSoundType();

            level.playLocalSound(pos, sounds.getHitSound(), SoundSource.BLOCKS, (sounds.getVolume() + 1) / 8, sounds.getPitch() * 0.5F, false);
        }

        // Crack stage climbs 0 to 9 with progress; on a 30-tick block, tick 15 shows stage 5.
        level.destroyBlockProgress(shadow.getId(), pos, breakProgress * 10 / total);

        // On completion the overlay is cleared and the block removed through TangleHouses.gnaw.
        // Progress resets for the next block, and stageTicks restarts the linger count.
        if (breakProgress >= total) {

            level.destroyBlockProgress(shadow.getId(), pos, -1);

            final SoundType sounds = state.getSoundType();

            level.playLocalSound(pos, sounds.getBreakSound(), SoundSource.BLOCKS, (sounds.getVolume() + 1) / 2, sounds.getPitch() * 0.8F, false);

            level.addDestroyBlockEffect(pos, state);

            TangleHouses.gnaw(pos);

            breaking.poll();

            breakProgress = 0;

            stageTicks = 0;
        }

        return true;
    }

    // Snaps an x coordinate to the nearest street line of the slot's grid.
    private static double lineX(final int slot, final double x) {

        // Slot 0, x 30: (30 − 12) / 24 rounds to 1, giving 36.5; slot 1 moves the base to 8204.
        final double base = slot * 8192 + 12.0;

        return base + Math.round((x - base) / 24.0) * 24L + 0.5;
    }

    private static double lineZ(final double z) {

        // z lines are the same for every slot, since slots only shift x; z 5 gives 12.5 and z 30
        // gives 36.5.
        final double base = 12.0;

        return base + Math.round((z - base) / 24.0) * 24L + 0.5;
    }

    /**
     * Moves a point onto whichever nearest street needs the smaller shift and sets y to ground;
     * (30, 5) becomes (36.5, 5) because 6.5 is less than 7.5.
     */
    private static Vec3 onStreet(final int slot, final Vec3 pos) {

        final double x = lineX(slot, pos.x);

        final double z = lineZ(pos.z);

        return Math.abs(x - pos.x) < Math.abs(z - pos.z) ? new Vec3(x, GROUND_Y, pos.z) : new Vec3(pos.x, GROUND_Y, z);
    }

    /**
     * True only when none of the 405 blocks in the 9 by 5 by 9 box rising from center has a
     * collision shape or a copyBlock entry.
     */
    private static boolean clearPlain(final ClientLevel level, final BlockPos center) {

        for (final BlockPos pos : BlockPos.betweenClosed(center.offset(-4, 0, -4), center.offset(4, 4, 4))) {

            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() || TangleHouses.copyBlock(pos) != null) {

                return false;
            }
        }

        return true;
    }
}
