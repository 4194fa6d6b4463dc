package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.client.mixin.PlayerEntityRendererAccessor;
import dev.qualeza.mindworks.client.shadow.GhostBlocks;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.entity.ShadowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel.ArmPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side copies of nearby strangers: each one is repeated at seven further bearings
 * around the spot where the viewer stood when the copying began. Block changes, breaking
 * progress, particles, sounds and projectiles at the friend are mirrored at every bearing,
 * and the viewer's swings knock the ghosts back. Walking away dissolves the whole copy.
 */
public final class FriendMimics {

    private FriendMimics() {}

    /** Other players within 20 blocks start being copied. */
    private static final double ENTER_SQ = 20.0 * 20.0;
    /** Past 24 blocks the copy dissolves. */
    private static final double LEAVE_SQ = 24.0 * 24.0;
    /** Seven copies per friend besides the stand-in, 45 degrees apart around the anchor. */
    private static final int COPIES = 7;
    private static final float STEP_DEGREES = 45.0f;
    /** Block changes within 6 blocks of the friend are mirrored. */
    private static final double MIRROR_REACH_SQ = 36.0;
    /** Sounds within 2 blocks of the friend are re-heard at every bearing. */
    private static final double SOUND_REACH_SQ = 2.0 * 2.0;
    /** Walking any farther from where the copying began dissolves the whole ring. */
    private static final double ANCHOR_DRIFT_SQ = 12.0 * 12.0;
    /** A dissolving copy takes this many ticks to fade out. */
    private static final int FADE_OUT_TICKS = 20;
    /** Lifetime in ticks of mirrored ghost blocks. */
    private static final int GHOST_LIFETIME = 240 * 20;
    /** Copied projectiles are culled after this many ticks whatever they do. */
    private static final int PROJECTILE_LIFETIME = 60 * 20;
    /** Copied projectiles get ids counting down from here, away from the ids the server assigns. */
    private static final int MIN_PROJECTILE_ID = -0x4D590000;
    /** Ticks to wait for a pending projectile to start moving before giving up on it. */
    private static final int MAX_LAUNCH_WAIT = 5;

    /** Reach of a swing at a ghost. */
    private static final double REACH = 3.0;
    /** Flinch ticks of a struck ghost. */
    private static final int HURT_TICKS = 10;
    /** Ticks an own-hit holds the ghosts at the spot the friend stood when struck. */
    private static final int OWN_HIT_TICKS = 15;

    private record Mimic(ShadowEntity entity, float angle) {
        boolean standIn() { return angle == 0.0f; }
    }

    /** The ghosts of one friend, with their fade and own-hit state. */
    private static final class Group {
        final AbstractClientPlayer friend;
        final Vec3 anchor;
        final List<Mimic> mimics;
        int fade;
        boolean leaving;
        /** Ticks of the current own-hit left; 0 means the ghosts follow the friend again. */
        int ownHit;
        /** Where the friend stood when struck; every ghost but the stand-in sits here while it lasts. */
        Vec3 heldPos;

        Group(AbstractClientPlayer friend, Vec3 anchor, List<Mimic> mimics) {
            this.friend = friend;
            this.anchor = anchor;
            this.mimics = mimics;
        }
    }

    private static final Map<UUID, Group> GROUPS = new HashMap<>();
    /** Arm poses computed for the ghost's model, keyed by the ghost itself. */
    private static final Map<ShadowEntity, ArmPose[]> POSES = new HashMap<>();
    private static final Map<Entity, int[]> PROJECTILES = new HashMap<>();
    /** Projectiles of copied friends, waiting to start moving. */
    private static final Map<Projectile, int[]> PENDING = new HashMap<>();
    /** A ghost's knockback offset and velocity. */
    private static final Map<ShadowEntity, Vec3[]> KNOCK = new HashMap<>();
    private static int nextProjectileId = MIN_PROJECTILE_ID;
    private static ClientLevel world;
    private static boolean mirroringSound;
    private static boolean mirroringParticle;
    private static BooleanSupplier withoutMimics = () -> false;

    // ── queries ───────────────────────────────────────────────────────────────

    /** Registers the condition under which no mimics are shown. */
    public static void registerWithoutMimics(BooleanSupplier where) {
        // The last registration wins; until then mimics are always shown.
        withoutMimics = where;
    }

    public static boolean isMimic(Entity entity) {
        for (Group group : GROUPS.values()) {
            for (Mimic m : group.mimics) {
                if (m.entity() == entity) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True while no mimics should be shown. */
    public static boolean isWithoutMimics() {
        return withoutMimics.getAsBoolean();
    }

    // ── tick ──────────────────────────────────────────────────────────────────

    public static void tick(Minecraft client) {
        LocalPlayer self = client.player;
        // Clearing runs before the null check, so leaving a world drops all state even while no
        // new level is loaded.
        if (client.level != world) {
            GROUPS.clear();
            POSES.clear();
            PROJECTILES.clear();
            PENDING.clear();
            KNOCK.clear();
            world = client.level;
        }
        // Nothing advances while paused, so fades, own-hits and projectile lifetimes all stand
        // still.
        if (self == null || world == null || client.isPaused()) return;
        tickProjectiles();
        launchPending();
        // True only on the first tick of a swing, so one swing strikes once.
        if (self.swinging && self.swingTime == 0) onPlayerSwing(client, self);

        boolean without = isWithoutMimics();
        // Spawn (the dissolved fade in again the moment the player steps back inside).
        for (AbstractClientPlayer other : world.players()) {
            if (without || !FriendRecognition.isStranger(other)) continue;
            Group group = GROUPS.get(other.getUUID());
            double d = other.distanceToSqr(self);
            // Copying starts inside 20 blocks and ends past 24. Distances between these neither
            // spawn nor dissolve, so a friend at the edge does not flicker.
            if (group == null && d < ENTER_SQ) {
                GROUPS.put(other.getUUID(), new Group(other, self.position(), spawn(other, self.position())));
            } else if (group != null && !group.leaving
                    && (d > LEAVE_SQ || self.position().distanceToSqr(group.anchor) > ANCHOR_DRIFT_SQ)) {
                leave(group);
            }
        }
        // Dissolve when the friend stops being a stranger, then fade and update each group.
        for (Iterator<Group> it = GROUPS.values().iterator(); it.hasNext(); ) {
            Group group = it.next();
            if (!group.leaving
                    && (without || !FriendRecognition.isStranger(group.friend) || group.friend.isRemoved())) {
                leave(group);
            }
            if (group.leaving) {
                // Fading out loses 2 per tick and fading in gains 1. From the full 40, a dissolve
                // takes 20 ticks (FADE_OUT_TICKS), while a full fade-in takes 40.
                group.fade = Math.max(0, group.fade - 2);
                if (group.fade == 0) {
                    group.mimics.forEach(m -> {
                        POSES.remove(m.entity());
                        KNOCK.remove(m.entity());
                    });
                    // The group and its pose and knock entries are dropped only once the fade
                    // reaches 0.
                    it.remove();
                    continue;
                }
            } else {
                group.fade = Math.min(FADE_OUT_TICKS * 2, group.fade + 1);
            }
            // An own-hit pins every ghost but the stand-in to where the friend was struck;
            // when it ends they are pushed back from there.
            if (group.ownHit > 0 && --group.ownHit == 0) settleOwnHit(group);
            for (Mimic m : group.mimics) copy(group, m);
        }
    }

    /** Ends an own-hit: each ghost keeps the spot it held as a knockback offset. */
    private static void settleOwnHit(Group group) {
        for (Mimic m : group.mimics) {
            if (m.standIn()) continue;
            Vec3 held = rotate(group.heldPos, group.anchor, m.angle());
            Vec3 home = rotate(group.friend.position(), group.anchor, m.angle());
            Vec3 delta = held.subtract(home);
            Vec3[] knock = KNOCK.computeIfAbsent(m.entity(),
                    k -> new Vec3[] {Vec3.ZERO, Vec3.ZERO});
            // Only the horizontal difference is kept, added to any knockback already stored.
            knock[0] = knock[0].add(delta.x, 0.0, delta.z);
        }
    }

    /** Removes copied projectiles that are gone or past their lifetime. */
    private static void tickProjectiles() {
        for (Iterator<Map.Entry<Entity, int[]>> it = PROJECTILES.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            // The lifetime counts from 0 in a one-element array so it can be advanced in place;
            // 1200 ticks is 60 seconds.
            if (entry.getKey().isRemoved() || ++entry.getValue()[0] > PROJECTILE_LIFETIME) {
                world.removeEntity(entry.getKey().getId(), Entity.RemovalReason.DISCARDED);
                it.remove();
            }
        }
    }

    // ── lookups for the other hooks ───────────────────────────────────────────

    /** The mirrored arm poses of {@code entity}, or null if it is not one of our friend-ghosts. */
    public static ArmPose[] poses(ShadowEntity entity) {
        return POSES.get(entity);
    }

    /**
     * A projectile was spawned into the client world. If its owner is a copied friend,
     * queue it to be fired again at each bearing.
     */
    public static void onEntityAdded(Entity entity) {
        if (entity instanceof Projectile projectile
                && projectile.getOwner() instanceof AbstractClientPlayer owner
                && GROUPS.containsKey(owner.getUUID())) {
            PENDING.put(projectile, new int[] {0});
        }
    }

    /**
     * Fires each pending projectile's copies once it moves; gives up after
     * {@link #MAX_LAUNCH_WAIT} ticks or when it is removed.
     */
    private static void launchPending() {
        for (Iterator<Map.Entry<Projectile, int[]>> it = PENDING.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            Projectile source = entry.getKey();
            // 1.0e-4 squared is a speed of 0.01 blocks per tick.
            boolean moving = source.getDeltaMovement().lengthSqr() > 1.0e-4;
            // The wait counter advances only on ticks when the projectile is not moving. A moving
            // projectile fires its copies even if it was removed the same tick.
            if (moving || ++entry.getValue()[0] >= MAX_LAUNCH_WAIT || source.isRemoved()) {
                it.remove();
                if (moving && source.getOwner() instanceof AbstractClientPlayer owner) {
                    Group group = GROUPS.get(owner.getUUID());
                    if (group != null && !group.leaving) fireCopies(source, group);
                }
            }
        }
    }

    private static void fireCopies(Projectile entity, Group group) {
        for (Mimic m : group.mimics) {
            if (m.standIn()) continue;
            Entity copy = entity.getType().create(world);
            if (copy == null) continue;
            // Each copy takes the next lower id. The counter is never reset, not even on a world
            // change.
            copy.setId(nextProjectileId--);
            Vec3 from = rotate(entity.position(), group.anchor, m.angle());
            copy.moveTo(from.x, from.y, from.z, entity.getYRot() + m.angle(), entity.getXRot());
            // Rotate the real shot's motion to the copy's bearing.
            copy.setDeltaMovement(entity.getDeltaMovement().yRot((float) Math.toRadians(-m.angle())));
            // Carry the thrown item across.
            if (copy instanceof ThrowableItemProjectile thrown
                    && entity instanceof ThrowableItemProjectile source) {
                thrown.setItem(source.getItem());
            }
            world.addEntity(copy);
            PROJECTILES.put(copy, new int[] {0});
        }
    }

    /**
     * The nearest distance along {@code from -> to} at which any copied ghost's body is
     * struck, or infinity.
     */
    public static double firstMimicHit(Vec3 from, Vec3 to) {
        double best = Double.POSITIVE_INFINITY;
        for (Group group : GROUPS.values()) {
            for (Mimic m : group.mimics) {
                if (m.standIn()) continue;
                Optional<Vec3> at = m.entity().getBoundingBox().clip(from, to);
                if (at.isPresent()) best = Math.min(best, at.get().distanceTo(from));
            }
        }
        return best;
    }

    // ── outbound hits ─────────────────────────────────────────────────────────

    /**
     * The viewer swung. The nearest ghost in reach, nearer than the crosshair target, is
     * knocked back; a swing at the real friend starts an own-hit instead.
     */
    private static void onPlayerSwing(Minecraft client, LocalPlayer self) {
        Vec3 eye = self.getEyePosition(1.0f);
        Vec3 end = eye.add(self.getViewVector(1.0f).scale(REACH));
        double limit = REACH;
        HitResult target = client.hitResult;
        if (target != null && target.getType() != HitResult.Type.MISS) {
            // A ghost behind the crosshair target, block or entity, cannot be struck through it.
            limit = target.getLocation().distanceTo(eye);
        }
        ShadowEntity hit = null;
        for (Group group : GROUPS.values()) {
            if (group.leaving) continue;
            for (Mimic m : group.mimics) {
                if (m.standIn()) continue;
                // The 0.1 margin makes ghosts slightly easier to hit than their exact box.
                Optional<Vec3> at = m.entity().getBoundingBox().inflate(0.1).clip(eye, end);
                if (at.isPresent() && at.get().distanceTo(eye) < limit) {
                    limit = at.get().distanceTo(eye);
                    hit = m.entity();
                }
            }
        }
        // No ghost hit: if the friend was struck, the group holds the ghosts where he stood.
        if (hit == null) {
            if (target instanceof EntityHitResult entityHit) {
                Group group = GROUPS.get(entityHit.getEntity().getUUID());
                // An own-hit starts only when no ghost was hit, and never restarts while one is
                // already running.
                if (group != null && !group.leaving && group.ownHit == 0) {
                    group.ownHit = OWN_HIT_TICKS;
                    group.heldPos = group.friend.position();
                    playHitSounds(group.friend);
                }
            }
            return;
        }
        Vec3 away = hit.position().subtract(self.position())
                .multiply(1.0, 0.0, 1.0).normalize();
        Vec3[] knock = KNOCK.computeIfAbsent(hit, k -> new Vec3[] {Vec3.ZERO, Vec3.ZERO});
        // Push away from the viewer, with a hop if the ghost is on the ground.
        knock[1] = away.scale(0.5).add(0.0, knock[0].y <= 0.0 ? 0.36 : knock[1].y, 0.0);
        hit.hurtTime = HURT_TICKS;
        hit.hurtDuration = HURT_TICKS;
        if (isCriticalSwing(self)) client.particleEngine.createTrackingEmitter(hit, ParticleTypes.CRIT);
        playHitSounds(hit);
    }

    /** A struck thing makes the local sounds a real hit makes, positioned on it. */
    private static void playHitSounds(Entity target) {
        world.playLocalSound(target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0f, 1.0f,
                false);
        world.playLocalSound(target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0f, 1.0f, false);
    }

    /** Client inline of the server's crit tests (fall, airborne, climbing, swimming, strength). */
    private static boolean isCriticalSwing(LocalPlayer self) {
        return self.fallDistance > 0.0f
                && !self.onGround()
                && !self.onClimbable()
                && !self.isInWater()
                && !self.hasEffect(MobEffects.BLINDNESS)
                && !self.isPassenger()
                && self.getAttackStrengthScale(0.5f) > 0.9f;
    }

    // ── particles ─────────────────────────────────────────────────────────────

    /** A particle at a friend is repeated at every bearing. */
    public static void onParticle(ParticleOptions effect, boolean force, boolean important,
                                  double x, double y, double z, double vx, double vy, double vz) {
        if (mirroringParticle || world == null || GROUPS.isEmpty()) return;
        Vec3 at = new Vec3(x, y, z);
        // Set before adding copies, so particles added here are not mirrored again if they reach
        // this hook. finally clears it even if adding throws.
        mirroringParticle = true;
        try {
            for (Group group : GROUPS.values()) {
                if (group.leaving || group.ownHit > 0
                        || !group.friend.getBoundingBox().inflate(0.6).contains(at)) continue;
                Vec3 velocity = new Vec3(vx, vy, vz);
                for (Mimic m : group.mimics) {
                    if (m.standIn()) continue;
                    Vec3 p = rotate(at, group.anchor, m.angle());
                    Vec3 v = velocity.yRot((float) Math.toRadians(-m.angle()));
                    if (important) {
                        world.addAlwaysVisibleParticle(effect, force, p.x, p.y, p.z, v.x, v.y, v.z);
                    } else {
                        world.addParticle(effect, force, p.x, p.y, p.z, v.x, v.y, v.z);
                    }
                }
            }
        } finally {
            mirroringParticle = false;
        }
    }

    /** A tracking emitter on a friend is repeated on every ghost. */
    public static void onEmitter(Entity entity, ParticleOptions effect, int maxAge) {
        if (mirroringParticle) return;
        Group group = GROUPS.get(entity.getUUID());
        // The entity must be the very instance the group was built for, not just one with the same
        // UUID.
        if (group == null || group.leaving || group.ownHit > 0 || group.friend != entity) return;
        mirroringParticle = true;
        try {
            for (Mimic m : group.mimics) {
                if (!m.standIn()) {
                    Minecraft.getInstance().particleEngine.createTrackingEmitter(m.entity(), effect, maxAge);
                }
            }
        } finally {
            mirroringParticle = false;
        }
    }

    /**
     * Advances a ghost's knockback by one tick and returns the new offset: the offset moves
     * by the velocity, horizontal velocity decays and gravity pulls the vertical one, and
     * the ghost lands at zero height. Zero if the ghost has no knockback.
     */
    private static Vec3 knockOffset(ShadowEntity e) {
        Vec3[] knock = KNOCK.get(e);
        if (knock == null) return Vec3.ZERO;
        Vec3 offset = knock[0].add(knock[1]);
        // Worked numbers for a fresh swing knock (0.5 across, 0.36 up). The offset moves by 0.5,
        // 0.3, 0.18 and so on, settling about 1.25 blocks out. The height climbs 0.36, 0.28, 0.20,
        // 0.12, 0.04 to a peak of about 1.0 and takes as long to come down. The horizontal offset
        // is never decayed, so a struck ghost stays displaced.
        Vec3 velocity = new Vec3(knock[1].x * 0.6, knock[1].y - 0.08, knock[1].z * 0.6);
        if (offset.y <= 0.0) {
            offset = new Vec3(offset.x, 0.0, offset.z);
            velocity = new Vec3(velocity.x, 0.0, velocity.z);
        }
        knock[0] = offset;
        knock[1] = velocity;
        return offset;
    }

    /**
     * Clamps a body knockback against solid collision, per axis, returning the allowed part
     * so wall-trapped copies stop at the wall. The stored offset becomes the allowed one and
     * the velocity is zeroed on any axis that collided.
     */
    private static Vec3 blocked(ShadowEntity e, Vec3 spot, Vec3 knock) {
        Vec3 move = knock;
        // The box is lifted 0.01 so that a ghost resting on the floor at spot does not count the
        // floor as a collision.
        AABB box = e.getType().getDimensions().makeBoundingBox(spot).move(0.0, 0.01, 0.0);
        Vec3 allowed = Entity.collideBoundingBox(e, move, box, e.level(), List.of());
        // Exact comparison: any axis the collision shortens replaces the stored offset and zeroes
        // that axis of the velocity.
        if (allowed.equals(move)) return knock;
        // This entry is never null here, because blocked is reached only with a nonzero knock, and
        // that comes from knockOffset, which needs an entry.
        Vec3[] state = KNOCK.get(e);
        state[0] = allowed;
        state[1] = new Vec3(
                allowed.x == move.x ? state[1].x : 0.0,
                allowed.y == move.y ? state[1].y : 0.0,
                allowed.z == move.z ? state[1].z : 0.0);
        return allowed;
    }

    // ── dissolving ────────────────────────────────────────────────────────────

    private static void leave(Group group) {
        group.leaving = true;
        group.mimics.forEach(m -> ShadowDirector.fade(m.entity(), FADE_OUT_TICKS));
    }

    /**
     * Alpha of a copied friend, for the render hook; for other entities 1 while no mimics
     * are shown, else 0.
     */
    public static float friendAlpha(Entity entity) {
        Group group = GROUPS.get(entity.getUUID());
        // A player with no group is drawn invisible unless mimics are switched off.
        if (group == null) return isWithoutMimics() ? 1.0f : 0.0f;
        float t = group.fade / (FADE_OUT_TICKS * 2.0f);
        // For example, fade 20 gives t 0.5 and alpha 0.5; fade 10 gives t 0.25 and alpha about
        // 0.16.
        return t * t * (3.0f - 2.0f * t);  // smoothstep: eases in and out of the fade
    }

    // ── the mirrored world ────────────────────────────────────────────────────

    /**
     * A block changed near a friend, nearer to him than to the viewer; the same block
     * appears, or vanishes, at every bearing.
     */
    public static void onBlockUpdate(BlockPos pos, BlockState before, BlockState after) {
        LocalPlayer self = Minecraft.getInstance().player;
        // Block states are shared instances, so identity means nothing changed.
        if (self == null || world == null || GROUPS.isEmpty() || before == after) return;
        Vec3 center = Vec3.atCenterOf(pos);
        for (Group group : GROUPS.values()) {
            AbstractClientPlayer friend = group.friend;
            // A change counts only within 6 blocks of the friend and no nearer the viewer than
            // him, so the viewer's own edits beside a friend are not mirrored.
            if (group.leaving || friend.distanceToSqr(center) > MIRROR_REACH_SQ
                    || friend.distanceToSqr(center) > self.distanceToSqr(center)) continue;
            for (Mimic m : group.mimics) {
                if (m.standIn()) continue;
                // Diagonal bearings land block centers off the grid, so the cell holding the
                // rotated center is used. Two neighboring source blocks can fall into the same
                // cell there.
                BlockPos target = BlockPos.containing(rotate(center, group.anchor, m.angle()));
                if (after.isAir()) {
                    GhostBlocks.breakBlock(world, target, m.entity(), GHOST_LIFETIME);
                } else {
                    GhostBlocks.place(world, target, after, false, m.entity(), GHOST_LIFETIME);
                }
            }
        }
    }

    /** A friend cracks a block: the ghosts crack it too, at the same stage. */
    public static void onBreakingInfo(int entityId, BlockPos pos, int stage) {
        LocalPlayer self = Minecraft.getInstance().player;
        if (self == null || world == null) return;
        for (Group group : GROUPS.values()) {
            if (group.leaving || group.friend.getId() != entityId) continue;
            for (Mimic m : group.mimics) {
                if (m.standIn()) continue;
                BlockPos target = BlockPos.containing(rotate(Vec3.atCenterOf(pos), group.anchor, m.angle()));
                // Crack progress is keyed by breaker id. Using each ghost's own id keeps the
                // cracks at every bearing separate from each other and from the friend's.
                world.destroyBlockProgress(m.entity().getId(), target, stage);
            }
        }
    }

    /**
     * A world sound is about to play. A player sound heard near a copied friend is heard
     * again at every bearing, with the same seed.
     */
    public static boolean onSound(double x, double y, double z, Holder<SoundEvent> sound,
                                  SoundSource category, float volume, float pitch, long seed) {
        LocalPlayer self = Minecraft.getInstance().player;
        // The flag stops the copies played below from being copied again if they pass back through
        // this hook.
        if (mirroringSound || self == null || world == null || category != SoundSource.PLAYERS) {
            return false;
        }
        Vec3 at = new Vec3(x, y, z);
        // A hit the viewer's own swing already played locally stays once, not doubled.
        for (Group group : GROUPS.values()) {
            // During any own-hit, every player sound within 2 blocks of that friend or of the
            // viewer returns true. No copies are played for it.
            if (group.ownHit > 0 && (group.friend.distanceToSqr(at) <= SOUND_REACH_SQ
                    || self.distanceToSqr(at) <= SOUND_REACH_SQ)) {
                return true;
            }
        }
        mirroringSound = true;
        try {
            for (Group group : GROUPS.values()) {
                if (group.leaving || group.ownHit > 0
                        || group.friend.distanceToSqr(at) > SOUND_REACH_SQ) continue;
                for (Mimic m : group.mimics) {
                    if (m.standIn()) continue;
                    Vec3 p = rotate(at, group.anchor, m.angle());
                    // The same seed makes every copy pick the same sound variant as the original.
                    world.playSeededSound(self, p.x, p.y, p.z, sound, category, volume, pitch, seed);
                }
            }
        } finally {
            mirroringSound = false;
        }
        return false;
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private static List<Mimic> spawn(AbstractClientPlayer friend, Vec3 anchor) {
        List<Mimic> mimics = new ArrayList<>();
        for (int i = 0; i <= COPIES; i++) {
            float angle = i * STEP_DEGREES;
            Vec3 pos = rotate(friend.position(), anchor, angle);
            ShadowEntity e = ShadowDirector.spawnScripted(world, pos,
                    friend.getVisualRotationYInDegrees() + angle, friend.getXRot(),
                    friend.isCrouching(), Integer.MAX_VALUE, false);
            // A ghost that fails to spawn leaves its bearing empty; groups can hold fewer than
            // eight.
            if (e != null) mimics.add(new Mimic(e, angle));
        }
        return mimics;
    }

    /** Copies the friend's position, rotation, pose and animation onto one ghost at its bearing. */
    private static void copy(Group group, Mimic m) {
        AbstractClientPlayer friend = group.friend;
        ShadowEntity e = m.entity();
        boolean held = group.ownHit > 0 && !m.standIn();
        Vec3 knock = m.standIn() ? Vec3.ZERO : knockOffset(e);
        Vec3 base = held ? group.heldPos : friend.position();
        Vec3 spot = rotate(base, group.anchor, m.angle());
        // Clamp the knockback against solid collision so the ghost cannot slide through walls.
        if (!knock.equals(Vec3.ZERO)) knock = blocked(e, spot, knock);
        Vec3 pos = spot.add(knock.x, 0.0, knock.z);
        // While the friend is on the ground, stand the ghost on the ground below its own spot.
        int ground = ShadowDirector.standingY(
                Mth.floor(pos.x), Mth.floor(pos.z), Mth.floor(friend.getY()));
        // MIN_VALUE from standingY means no ground was found. The ghost then keeps its rotated
        // height, as it does whenever the friend is airborne.
        double y = friend.onGround() && ground != Integer.MIN_VALUE
                ? ground + ShadowDirector.lowTop(Mth.floor(pos.x), ground, Mth.floor(pos.z))
                : pos.y;
        e.setPos(pos.x, y + knock.y, pos.z);
        e.setShownBurning(friend.displayFireAnimation());

        // Mirror the friend's flinch, except on ghosts held by an own-hit.
        if ((group.ownHit == 0 || m.standIn()) && friend.hurtTime > e.hurtTime) {
            e.hurtTime = friend.hurtTime;
            // A zero duration from the friend is replaced by HURT_TICKS.
            e.hurtDuration = friend.hurtDuration > 0 ? friend.hurtDuration : HURT_TICKS;
        }
        e.setYRot(friend.getVisualRotationYInDegrees() + m.angle());
        e.setYBodyRot(friend.getVisualRotationYInDegrees() + m.angle());
        e.setYHeadRot(friend.getYHeadRot() + m.angle());
        e.setXRot(friend.getXRot());
        // Held ghosts stand still; knockback velocity moves the limbs too.
        float limbSpeed = held ? 0.0f : friend.walkAnimation.speed();
        Vec3[] knockState = KNOCK.get(e);
        // Horizontal knock speed times 4, capped at 1. A fresh 0.5 knock gives full limb speed,
        // and 0.18 gives 0.72.
        if (knockState != null) limbSpeed = Math.max(limbSpeed, (float) Math.min(knockState[1].horizontalDistance() * 4.0, 1.0));
        e.walkAnimation.update(limbSpeed, 1.0f);
        boolean crouching = friend.isCrouching();
        e.setShiftKeyDown(crouching);
        e.setPose(crouching ? Pose.CROUCHING : Pose.STANDING);
        if (friend.swinging && friend.swingTime == 0) e.swing(InteractionHand.MAIN_HAND);
        POSES.put(e, armPoses(friend));
    }

    /** The arm poses of the friend's held items, right arm first. */
    private static ArmPose[] armPoses(AbstractClientPlayer friend) {
        ArmPose main = PlayerEntityRendererAccessor.mindworks$getArmPose(friend, InteractionHand.MAIN_HAND);
        ArmPose off = PlayerEntityRendererAccessor.mindworks$getArmPose(friend, InteractionHand.OFF_HAND);
        // With a two-handed main pose, the off hand shows EMPTY or ITEM instead of its own pose.
        if (main.isTwoHanded()) off = friend.getOffhandItem().isEmpty() ? ArmPose.EMPTY : ArmPose.ITEM;
        // Left-handed friends put the main-hand pose second.
        return friend.getMainArm() == HumanoidArm.RIGHT ? new ArmPose[] {main, off} : new ArmPose[] {off, main};
    }

    /** Rotates {@code point} about the vertical axis through {@code center}. */
    private static Vec3 rotate(Vec3 point, Vec3 center, float angle) {
        Vec3 rel = point.subtract(center);
        // Vec3.yRot is given the negated angle, so a bearing of 90 takes a point 1 block toward +x
        // of the center to 1 block toward +z. Height never changes, and angle 0 returns the point
        // unchanged.
        return center.add(rel.yRot((float) Math.toRadians(-angle)));
    }
}
