package dev.qualeza.mindworks.dementia.tangle;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A flame entity in the Tangle, with a synced kind, colour and size. Its behaviour each tick and on use
 * is left to TangleQuest.
 */
public class TangleFlame extends Entity {

    /** The kinds of flame. */
    public static final int FIRE     = 0;
    public static final int MEMORY   = 1;
    public static final int GIVEN    = 2;
    public static final int LANTERN  = 3;
    public static final int BEACON   = 4;

    /**
     * Kind is a plain synced int, and nothing limits it to the five constants. Kind, colour and
     * size all reach the client.
     */
    private static final EntityDataAccessor<Integer> KIND =
        SynchedEntityData.defineId(TangleFlame.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR =
        SynchedEntityData.defineId(TangleFlame.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
        SynchedEntityData.defineId(TangleFlame.class, EntityDataSerializers.FLOAT);

    /** The one player this flame is never sent to. */
    @Nullable UUID owner;
    @Nullable UUID carrier;
    Vec3 origin = Vec3.ZERO;

    public TangleFlame(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;     // passes through blocks
        this.setNoGravity(true);
    }

    // Nothing is saved.
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    /**
     * owner, carrier and origin are not written, so a flame loaded from disk has none of them.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        // A new flame is a fire of size 1 until set() changes it.
        data.define(KIND, FIRE);
        data.define(COLOR, 0xFFB347);
        data.define(SIZE, 1.0f);
    }

    public int kind() { return entityData.get(KIND); }
    public int color() { return entityData.get(COLOR); }
    public float size() { return entityData.get(SIZE); }

    void set(int kind, int color, float size) {
        entityData.set(KIND, kind);
        entityData.set(COLOR, color);
        entityData.set(SIZE, size);
    }

    void setSize(float size) { entityData.set(SIZE, size); }

    @Override
    public void tick() {
        super.tick();
        // Quest logic runs only on the server.
        if (!level().isClientSide) TangleQuest.tickFlame(this);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // interact is called once per hand. Answering only the main hand keeps it to one use per
        // click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer lit) TangleQuest.use(lit, this);
        // Success on the client and consume on the server.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Never sent to its owner. Every kind but a lantern needs the spectator to see the tower; memories
     * also need the spectator to see memories.
     */
    @Override
    public boolean broadcastToPlayer(ServerPlayer spectator) {
        // A null owner matches no one, so such a flame is withheld from nobody on ownership
        // grounds.
        boolean needsTower = kind() != LANTERN;
        boolean forMemory = kind() == MEMORY;
        return !spectator.getUUID().equals(owner)
            && !(needsTower && !TangleQuest.seesTower(spectator))
            && !(forMemory && !TangleQuest.seesMemories(spectator))
            && super.broadcastToPlayer(spectator);
    }

    /** Only fires and memories can be targeted. */
    @Override
    public boolean isPickable() { return kind() == FIRE || kind() == MEMORY; }

    /**
     * Nothing collides with it, yet fires and memories stay pickable.
     */
    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The distance arrives squared, so this renders within 128 blocks.
        return distance < 128.0 * 128.0;
    }
}
