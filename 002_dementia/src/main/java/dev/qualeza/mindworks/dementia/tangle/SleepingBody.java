/*
 * Defines a mob with player-sized hitboxes that stays where it is put: no AI, gravity or sound, no
 * damage, no pushing and no despawning. It carries an optional owner UUID in synced entity data,
 * switches to a low, wide box in the SLEEPING pose, and passes main-hand right-clicks by server
 * players to NightEntry.use.
 */
package dev.qualeza.mindworks.dementia.tangle;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A still, invulnerable body with an owner UUID and player-sized
 * dimensions; right-clicking it is handed to {@link NightEntry#use}.
 */
public class SleepingBody extends Mob {
    /**
     * Held in synced entity data so clients read the same owner; it stays empty until setOwner is
     * called.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
        SynchedEntityData.defineId(SleepingBody.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * 1.5 wide and 0.6 tall, the box used only while the pose is SLEEPING.
     */
    private static final EntityDimensions LYING = EntityDimensions.fixed(1.5f, 0.6f);
    private static final EntityDimensions STANDING =
        EntityDimensions.fixed(0.6f, 1.8f).withEyeHeight(1.62f);

    public SleepingBody(EntityType<? extends Mob> type, Level world) {
        super(type, world);
        setNoAi(true);
        setNoGravity(true);
        setSilent(true);
        // Together with removeWhenFarAway returning false, this keeps the body in the world when
        // no player is near.
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
    }

    public Optional<UUID> getOwner() {
        return entityData.get(OWNER);
    }

    public void setOwner(UUID owner) {
        entityData.set(OWNER, Optional.of(owner));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Both hands fire the interact path; handle only one of them
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // On the client the player is not a ServerPlayer, so NightEntry.use runs only on the
        // server.
        if (player instanceof ServerPlayer serverPlayer) {
            NightEntry.use(serverPlayer, this);
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server;
        // either way the click counts as handled.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? LYING : STANDING;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }
}
