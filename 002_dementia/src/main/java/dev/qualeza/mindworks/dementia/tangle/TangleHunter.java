package dev.qualeza.mindworks.dementia.tangle;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A figure that drifts toward a target, lunges, and fades out. It is never sent to its owner.
 */
public class TangleHunter extends Entity {

	/** Whether it is fading out. */
	private static final EntityDataAccessor<Boolean> FADE = SynchedEntityData.defineId(TangleHunter.class, EntityDataSerializers.BOOLEAN);
	
	/** Ticks a fade takes, and a fade-in as well. */
	public static final int FADE_TICKS = 20;
	
	/** The tick the fade began; -1 until then. */
	private int fadeStart = -1;
	
	/** Count of lunges, so every lunge reads as fresh to the client however it is timed. */
	private static final EntityDataAccessor<Integer> LURCH = SynchedEntityData.defineId(TangleHunter.class, EntityDataSerializers.INT);
	
	/** Length of a lunge's flicker, in ticks. */
	public static final int FLICKER = 8;
	
	/** The lurch count last seen by tick(). */
	private int seenLurch;
	
	/** The tick the last lunge was seen. */
	private int lurchAge = -100;
	
	/** Whether it is on the short leash, closing in faster. */
	private static final EntityDataAccessor<Boolean> LEASH = SynchedEntityData.defineId(TangleHunter.class, EntityDataSerializers.BOOLEAN);
	
	/** The player it is never shown to. */
	@Nullable
	UUID owner;
	
	/** Where it is heading. */
	@Nullable
	Vec3 target;
	
	public TangleHunter(EntityType<?> type, Level world) {
		super(type, world);
		// Movement is all moveTo calls toward the target each tick, so it passes through blocks
		// and never falls.
		this.noPhysics = true;
		this.setNoGravity(true);
	}
	
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(LEASH, false);
		builder.define(FADE, false);
		builder.define(LURCH, 0);
	}
	
	/** Jumps to the spot and marks a fresh lunge. */
	void lurch(Vec3 to) {
		this.target = to;
		this.moveTo(to.x, to.y, to.z, this.getYRot(), 0F);
		// A counter instead of a flag: two lunges in a row still change the synced value, so the
		// client sees each one.
		this.entityData.set(LURCH, this.entityData.get(LURCH) + 1);
	}
	
	/** Ticks since the last lunge was seen. */
	public float sinceLurch(float tickDelta) {
		// lurchAge starts at -100, so before any lunge this is at least 100, well past FLICKER.
		return this.tickCount + tickDelta - this.lurchAge;
	}
	
	/** Starts the fade, once. */
	void fadeOut() {
		if (!this.entityData.get(FADE)) {
			this.entityData.set(FADE, true);
			this.fadeStart = this.tickCount;
		}
	}
	
	/** Client side: the tick the trail was laid; -1 when unset. */
	public int trailAge = -1;
	
	public float alpha(float tickDelta) {
		float in = Math.min(1F, (this.tickCount + tickDelta) / FADE_TICKS);
		// Both ramps are 20 ticks. At tick 10, in is 0.5. With fadeStart 40, tick 50 gives out 0.5
		// and tick 60 gives 0.
		float out = this.fadeStart < 0 ? 1F : 1F - (this.tickCount + tickDelta - this.fadeStart) / FADE_TICKS;
		return Math.max(0F, Math.min(in, out));
	}
	
	/** Whether it is on the short leash. */
	public boolean leash() {
		return this.entityData.get(LEASH);
	}
	
	/** Puts it on the short leash. */
	void setLeash() {
		this.entityData.set(LEASH, true);
	}
	
	@Override
	public void tick() {
		super.tick();
		// Runs on both sides. This is how the client, which only gets the synced count, learns the
		// tick a lunge happened.
		if (this.entityData.get(LURCH) != this.seenLurch) {
			this.seenLurch = this.entityData.get(LURCH);
			this.lurchAge = this.tickCount;
		}
		// On the client, FADE arrives by sync and fadeOut never runs, so the fade clock starts the
		// tick the flag is seen.
		if (this.entityData.get(FADE) && this.fadeStart < 0) {
			this.fadeStart = this.tickCount;
		}
		// Only the server discards; the client copy goes when the server removes it.
		if (!this.level().isClientSide && this.fadeStart >= 0 && (this.tickCount - this.fadeStart) >= FADE_TICKS) {
			this.discard();
			return;
		}
		if (!this.level().isClientSide && this.target != null) {
			Vec3 pos = this.position();
			// The leash closes half the remaining gap each tick, otherwise 12%. From 10 blocks
			// away that is 5 blocks against 1.2 on the next tick.
			Vec3 next = pos.lerp(this.target, this.leash() ? 0.5D : 0.12D);
			// Squared, so under 0.01 blocks of travel it holds still rather than turning toward a
			// point it has reached.
			if (next.distanceToSqr(pos) > 0.0001D) {
				// atan2 measures from +x; minus 90 gives Minecraft yaw, where 0 faces +z.
				float yaw = (float) Math.toDegrees(Math.atan2(this.target.z - pos.z, this.target.x - pos.x)) - 90F;
				this.moveTo(next.x, next.y, next.z, yaw, 0F);
			}
		}
	}
	
	@Override
	public boolean broadcastToPlayer(ServerPlayer spectator) {
		// Hidden only from the owner; everyone else gets the default rule.
		return !spectator.getUUID().equals(this.owner) && super.broadcastToPlayer(spectator);
	}
	
	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 96D * 96D;
	}
	
	/**
	 * Nothing extra is saved, so owner and target do not survive a reload.
	 */
	@Override
	protected void readAdditionalSaveData(CompoundTag nbt) { }
	
	@Override
	protected void addAdditionalSaveData(CompoundTag nbt) { }
	
}
