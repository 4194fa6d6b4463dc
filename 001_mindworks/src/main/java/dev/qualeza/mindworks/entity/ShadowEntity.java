package dev.qualeza.mindworks.entity;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A passive, AI-less shadow figure with no physics, gravity or sound. It fades in
 * and out, and keeps a position trail and a bobber position for rendering.
 */
public class ShadowEntity extends Mob {
    /** Ticks to fade fully in. */
    public static final int FADE_TICKS = 40;

    private int fade;
    private int prevFade;

    /** Length of the fade-out; zero while not fading out. */
    private int fadeOutTicks;
    /**
     * A step of 1 is only a default. startFadeOut replaces it before any fade-out uses it.
     */
    private float fadeStep = 1f;

    private boolean aiming;

    /** Whether the renderer should show this shadow on fire. */
    private boolean shownBurning;

    /** Current and previous bobber position, for interpolation. */
    private Vec3 bobber;
    private Vec3 prevBobber;

    /** Roll angle for rendering. */
    private float roll;
    /** Recent positions, newest first. */
    private final Deque<Vec3> trail = new ArrayDeque<>();

    public ShadowEntity(EntityType<? extends Mob> type, Level world) {
        super(type, world);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setNoAi(true);
        this.setSilent(true);
    }

    @Override
    public void tick() {
        super.tick();
        // Advance the arm swing animation each tick.
        this.updateSwingTime();
    }

    /**
     * Advances the fade by one tick.
     *
     * @return whether a fade-out has now finished
     */
    public boolean tickFade() {
        this.prevFade = this.fade;
        if (this.fadeOutTicks > 0) {
            // The step is at least 1. For example, startFadeOut(10) gives a step of 40/10 = 4, so
            // fade drops from 40 to 0 in 10 ticks. startFadeOut(100) gives 0.4, which rounds up to
            // 1, so it takes 40 ticks, not 100.
            this.fade = Math.max(0, this.fade - Math.max(1, Math.round(this.fadeStep)));
            // This stays true on every later tick, because fade remains at 0.
            return this.fade == 0;
        }
        // The fade-in adds one per tick, so it goes from 0 to fully visible in 40 ticks.
        this.fade = Math.min(FADE_TICKS, this.fade + 1);
        return false;
    }

    /** Skips the fade-in. */
    public void showInstantly() {
        // Setting prevFade as well stops the next frame from interpolating up from the old value.
        this.prevFade = FADE_TICKS;
        this.fade = FADE_TICKS;
    }

    /** Starts fading out over about {@code ticks} ticks; ignored if already fading out. */
    public void startFadeOut(int ticks) {
        // Nothing here sets fadeOutTicks back to 0, so a fade-out cannot be cancelled or
        // restarted.
        if (this.fadeOutTicks == 0) {
            // A tick count of 0 or less is treated as 1, giving a step of 40 that ends the fade in
            // one tick.
            this.fadeOutTicks = Math.max(1, ticks);
            this.fadeStep = FADE_TICKS / (float) this.fadeOutTicks;
        }
    }

    /** Whether a fade-out has started. */
    public boolean isFadingOut() {
        return this.fadeOutTicks > 0;
    }

    /** The eased transparency for partial-tick {@code delta}. 0 is invisible, 1 opaque. */
    public float alpha(float delta) {
        float t = Mth.lerp(delta, this.prevFade, this.fade) / (float) FADE_TICKS;
        // For example, t = 0.25 eases to 0.15625, while t = 0.5 stays 0.5.
        return t * t * (3f - 2f * t); // smoothstep
    }

    public boolean isAiming() {
        return this.aiming;
    }

    public void setAiming(boolean aiming) {
        this.aiming = aiming;
    }

    // Cannot be targeted, hit, pushed or collided with.
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    public float getRoll() {
        return this.roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    /** Adds a position to the front of the trail, dropping the oldest beyond {@code length}. */
    public void pushTrail(Vec3 pos, int length) {
        this.trail.addFirst(pos);
        // A length of 0 or less leaves the trail empty, even right after the add.
        while (this.trail.size() > length) {
            this.trail.removeLast();
        }
    }

    public void clearTrail() {
        this.trail.clear();
    }

    public Deque<Vec3> getTrail() {
        // This is the live deque, so changes made by the caller change the trail.
        return this.trail;
    }

    /** Sets the bobber position, keeping the previous one for interpolation. */
    public void setBobber(Vec3 pos) {
        // On the first call both positions become pos, so interpolation never starts from null.
        this.prevBobber = this.bobber == null ? pos : this.bobber;
        this.bobber = pos;
    }

    /** Whether a bobber position has been set. */
    public boolean hasBobber() {
        return this.bobber != null;
    }

    /** The interpolated bobber position for partial-tick {@code delta}. */
    public Vec3 bobberPos(float delta) {
        // prevBobber is null until setBobber is called, so check hasBobber first.
        return this.prevBobber.lerp(this.bobber, delta);
    }

    public void setShownBurning(boolean shownBurning) {
        this.shownBurning = shownBurning;
    }

    /** Also shows fire while marked as burning. */
    @Override
    public boolean displayFireAnimation() {
        return this.shownBurning || super.displayFireAnimation();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }
}
