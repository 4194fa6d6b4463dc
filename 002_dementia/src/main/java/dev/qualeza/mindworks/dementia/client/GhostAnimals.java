/*
 * Spawns client-only farm animals that exist only in the local level, tracks them in a map keyed
 * by entity id, and steers them by hand each tick. The caller drives tick, which first updates
 * existing ghosts (fading, wandering, calling, removal) and then, at or above severity FROM,
 * counts down to a spawn attempt. Spawning picks a spot out of view on dirt under open sky;
 * wandering keeps each animal near its home. init registers a fade callback that reads each
 * ghost's alpha, which is how clarity turns them translucent. The level field ties the map to one
 * level; switching levels empties it.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.EntityFades;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.phys.Vec3;

/**
 * Farm animals that were never there. Client-only animals appear out of view on open dirt, graze and
 * wander near where they appeared, call now and then, and leave once their time is up and nobody is
 * looking, or as soon as the player is far away.
 *
 * <p>Clarity fades them out while it lasts.
 */
public final class GhostAnimals {
    private static final float FROM = 0.45F;
    private static final int MIN_DISTANCE = 12;
    private static final int MAX_DISTANCE = 24;
    /**
     * cos 70 degrees, about 0.34: any spawn direction within 70 degrees either side of the
     * player's horizontal view is rejected.
     */
    private static final double HIDDEN_DOT = Math.cos(Math.toRadians(70.0));
    private static final double LEAVE_DISTANCE_SQ = 64.0 * 64.0;
    private static final double WANDER_RADIUS = 6.0;
    private static final double WALK_SPEED = 0.06;
    private static final float TURN_SPEED = 8.0F;       // degrees per tick
    private static final float FADE_PER_TICK = 1.0F / 15.0F;
    private static final int HUNGRY_FOOD = 12;
    private static final int MAX_ANIMALS = 4;
    /**
     * Ghost ids are handed out counting down from this value, so each ghost gets its own id.
     */
    private static final int MIN_ID = -1296105472;

    private static final int DEBUG_SPEED = DebugHud.SPEED;

    /** The kinds of ghost and the ambient sound each one makes. */
    private static final Map<EntityType<? extends Animal>, net.minecraft.sounds.SoundEvent> TYPES = Map.of(
            EntityType.PIG, SoundEvents.PIG_AMBIENT,
            EntityType.COW, SoundEvents.COW_AMBIENT,
            EntityType.SHEEP, SoundEvents.SHEEP_AMBIENT,
            EntityType.CHICKEN, SoundEvents.CHICKEN_AMBIENT);

    private static final class Ghost {
        final Animal entity;
        final net.minecraft.sounds.SoundEvent sound;
        final Vec3 home;          // the spot it came from; it never walks far past it
        Vec3 target;
        /**
         * Ticks left before the next idle decision; idle, grazing and lifetime all count down once
         * per tick, and lifetime may go below zero while the animal waits to be unseen.
         */
        int idle;
        int grazing;
        int lifetime;
        float alpha = 1;          // read through EntityFades
        float prevAlpha = 1;

        Ghost(Animal entity, net.minecraft.sounds.SoundEvent sound, int lifetime) {
            this.entity = entity;
            this.sound = sound;
            this.home = entity.position();
            this.lifetime = lifetime;
        }
    }

    /**
     * Keyed by entity id so the fade callback can look up a rendered entity; a LinkedHashMap keeps
     * update order stable.
     */
    private static final Map<Integer, Ghost> GHOSTS = new LinkedHashMap<>();
    private static ClientLevel world;
    private static int nextId = MIN_ID;
    /**
     * The first spawn cannot happen until 2400 / DEBUG_SPEED countdown steps have passed.
     */
    private static int cooldown = 120 * 20 / DEBUG_SPEED;

    private GhostAnimals() {
    }

    public static void init() {
        // Returns -1 for any entity that is not a ghost, otherwise the alpha interpolated between
        // the last two ticks.
        EntityFades.register((entity, tickDelta) -> {
            Ghost g = GHOSTS.get(entity.getId());
            return g == null ? -1 : Mth.lerp(tickDelta, g.prevAlpha, g.alpha);
        });
    }

    public static void tick(Minecraft client) {
        // A new level means the tracked entities belong to the old one, so tracking restarts
        // empty.
        if (client.level != world) {
            GHOSTS.clear();
            world = client.level;
        }
        LocalPlayer player = client.player;
        if (player == null || world == null || client.isPaused()) {
            return;
        }
        RandomSource random = world.getRandom();
        // Updating before the severity check keeps existing ghosts moving, fading and leaving even
        // after severity falls below FROM.
        update(player, random);

        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        if (severity < FROM) {
            GHOSTS.values().forEach(g -> g.lifetime = 0);   // let the current ones leave
            return;
        }
        // Hunger makes them come sooner.
        boolean hungry = player.getFoodData().getFoodLevel() <= HUNGRY_FOOD;
        // When hungry the countdown runs twice as fast.
        cooldown -= hungry ? 2 : 1;
        if (cooldown <= 0 && GHOSTS.size() < MAX_ANIMALS) {
            int speed = DEBUG_SPEED * (ClientMindState.isCritical() ? 2 : 1);
            // Example at severity 0.5, not critical, DEBUG_SPEED 1: (150..359) × 20 × 0.8 gives
            // 2400 to 5744 ticks; critical status halves it, and at severity 1.0 the factor drops
            // to 0.3.
            cooldown = (int) ((150 + random.nextInt(210)) * 20 * (1.3F - severity)) / speed;
            if (!spawn(player, random)) {
                // A failed attempt retries after 400 ticks divided by speed.
                cooldown = 20 * 20 / speed;   // no place found: try again soon
            }
        }
    }

    private static boolean spawn(LocalPlayer player, RandomSource random) {
        Vec3 look = player.getViewVector(1).multiply(1, 0, 1).normalize();
        // Up to 16 random directions are tried; all failures return false.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            if (look.dot(dir) > HIDDEN_DOT) {
                continue;                                   // only come out of where you are not looking
            }
            double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            BlockPos column = BlockPos.containing(player.getX() + dir.x * distance, player.getY(),
                    player.getZ() + dir.z * distance);
            BlockPos pos = standing(column.getX(), column.getZ(), column.getY());
            if (pos == null) {
                continue;
            }
            List<EntityType<? extends Animal>> types = new ArrayList<>(TYPES.keySet());
            EntityType<? extends Animal> type = types.get(random.nextInt(types.size()));
            // Three times in ten a pair appears; the second animal lands within 2 blocks of the
            // first and is skipped if that column has no valid spot.
            int count = random.nextInt(10) < 3 ? 2 : 1;
            // Both animals of a pair share one lifetime of 60 to 149 seconds.
            int lifetime = (60 + random.nextInt(90)) * 20;
            for (int i = 0; i < count; i++) {
                BlockPos at = i == 0 ? pos : standing(pos.getX() + random.nextInt(5) - 2,
                        pos.getZ() + random.nextInt(5) - 2, pos.getY());
                if (at != null) {
                    add(type, at, random, lifetime);
                }
            }
            DebugHud.event("ghost animal: " + count + " " + EntityType.getKey(type).getPath());
            return true;
        }
        return false;
    }

    /** The spot to stand on in that column, or null unless it is on dirt under open sky. */
    private static BlockPos standing(int x, int z, int fromY) {
        // Integer.MIN_VALUE is the value standingY returns when the column offers no spot.
        int y = ShadowDirector.standingY(x, z, fromY);
        if (y == Integer.MIN_VALUE) {
            return null;
        }
        BlockPos pos = new BlockPos(x, y, z);
        return world.getBlockState(pos.below()).is(BlockTags.DIRT) && world.canSeeSky(pos) ? pos : null;
    }

    private static void add(EntityType<? extends Animal> type, BlockPos pos, RandomSource random, int lifetime) {
        Animal animal = type.create(world);
        if (animal == null) {
            return;
        }
        if (animal instanceof Sheep sheep) {
            sheep.setColor(Sheep.getRandomSheepColor(random));
        }
        if (random.nextInt(8) == 0) {
            animal.setBaby(true);
        }
        // The id must be set before addEntity so the map key and the entity's id match.
        animal.setId(nextId--);
        float yaw = random.nextFloat() * 360;
        animal.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);
        animal.setYBodyRot(yaw);
        animal.setYHeadRot(yaw);
        world.addEntity(animal);
        GHOSTS.put(animal.getId(), new Ghost(animal, TYPES.get(type), lifetime));
    }

    private static void update(LocalPlayer player, RandomSource random) {
        float target = Clarity.isClear() ? 0 : 1;   // clarity fades them out
        Iterator<Ghost> it = GHOSTS.values().iterator();
        while (it.hasNext()) {
            Ghost g = it.next();
            Animal e = g.entity;
            g.lifetime--;
            // Once their time is up they only leave unseen, unless the player is far away.
            boolean gone = e.distanceToSqr(player) > LEAVE_DISTANCE_SQ || (g.lifetime <= 0 && !inView(player, e));
            if (gone || e.isRemoved()) {
                world.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
                it.remove();
                continue;
            }
            e.setOnGround(true);
            g.prevAlpha = g.alpha;
            // Alpha moves 1/15 per tick toward its target, so a full fade in or out takes 15
            // ticks.
            g.alpha = g.alpha < target ? Math.min(target, g.alpha + FADE_PER_TICK)
                    : Math.max(target, g.alpha - FADE_PER_TICK);

            wander(g, random);

            // Now and then it calls, but only while mostly visible.
            if (g.alpha > 0.5F && random.nextInt(240) == 0) {
                // About once in 240 ticks per ghost; pitch varies by up to ±0.2 around 1, or
                // around 1.5 for babies.
                world.playLocalSound(e.getX(), e.getY(), e.getZ(), g.sound, SoundSource.NEUTRAL, 1,
                        (random.nextFloat() - random.nextFloat()) * 0.2F + (e.isBaby() ? 1.5F : 1), false);
            }
        }
    }

    /** Idles, grazes with its head down, or walks slowly toward a point near home. */
    private static void wander(Ghost g, RandomSource random) {
        Animal e = g.entity;
        if (g.target == null) {
            e.walkAnimation.update(0, 0.4F);
            e.setXRot(g.grazing > 0 ? 40 : 0);
            if (g.grazing > 0) {
                g.grazing--;
            } else if (--g.idle <= 0) {
                // One time in three it grazes for 40 to 99 ticks and then idles 20; otherwise it
                // picks a point 1.5 to 6 blocks from home, and since every target and path lies
                // within that radius it never strays further.
                if (random.nextInt(3) == 0) {
                    g.grazing = 40 + random.nextInt(60);   // head down and eat like the rest of them
                    g.idle = 20;
                } else {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = 1.5 + random.nextDouble() * (WANDER_RADIUS - 1.5);
                    g.target = g.home.add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
                }
            }
            return;
        }
        double dx = g.target.x - e.getX();
        double dz = g.target.z - e.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // The next column is one step ahead; standing rejects anything not on dirt under sky, so
        // the animal halts at the edge of open dirt.
        BlockPos next = len < 0.3
                ? null : standing(Mth.floor(e.getX() + dx / len * WALK_SPEED),
                Mth.floor(e.getZ() + dz / len * WALK_SPEED), e.getBlockY());
        if (next == null) {   // target reached or no ground to step on: stop and idle a while
            g.target = null;
            g.idle = 40 + random.nextInt(120);
            return;
        }
        // Turn toward the target by at most TURN_SPEED degrees a tick.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0F / (float) Math.PI)) - 90;
        // wrapDegrees picks the shorter way round, then the turn is clamped to 8 degrees either
        // side.
        float turned = e.getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - e.getYRot()), -TURN_SPEED, TURN_SPEED);
        e.setYRot(turned);
        e.setYBodyRot(turned);
        e.setYHeadRot(turned);
        e.setXRot(0);
        // The height snaps to the next column's standing height, so the animal follows the ground.
        e.setPos(e.getX() + dx / len * WALK_SPEED, next.getY(), e.getZ() + dz / len * WALK_SPEED);
        e.walkAnimation.update((float) Math.min(WALK_SPEED * 10, 1), 0.4F);
    }

    private static boolean inView(LocalPlayer player, Entity e) {
        Vec3 to = e.position().subtract(player.getEyePosition()).normalize();
        // A dot product above 0.5 means within 60 degrees of the view direction, and line of sight
        // must also be clear.
        return player.getViewVector(1).dot(to) > 0.5 && player.hasLineOfSight(e);
    }
}
