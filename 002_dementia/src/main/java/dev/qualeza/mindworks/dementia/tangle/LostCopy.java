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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A silent, motionless, invulnerable copy tied to an owner. It is never sent to its owner,
 * only to other players, and once fading it discards itself after {@link #FADE} ticks.
 */
public class LostCopy extends Mob {
    /** Ticks a fade lasts before the copy is discarded. */
    public static final int FADE = 30;

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(LostCopy.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> FADING =
            SynchedEntityData.defineId(LostCopy.class, EntityDataSerializers.INT);

    // Server-side only: neither synced nor saved.
    private boolean dummy;

    public LostCopy(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // With no AI and no gravity, the copy stays exactly where it was placed.
        setNoAi(true);
        setNoGravity(true);
        setSilent(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(FADING, 0);
    }

    public Optional<UUID> getOwner() {
        return entityData.get(OWNER);
    }

    void setOwner(UUID owner, boolean dummy) {
        entityData.set(OWNER, Optional.of(owner));
        this.dummy = dummy;
    }

    boolean isDummy() {
        return dummy;
    }

    /** Countdown ticks remaining; 0 means still here. */
    public int fading() {
        return entityData.get(FADING);
    }

    /** Starts the fade countdown unless one is already running. */
    void fade() {
        // Calling this again while a fade is running doesn't restart the countdown.
        if (fading() == 0) entityData.set(FADING, FADE);
    }

    @Override
    public void tick() {
        super.tick();
        int left = fading();
        // Only the server counts down; clients see the synced value. Starting from FADE, the
        // discard happens on the FADE-th server tick.
        if (!level().isClientSide && left > 0) {
            if (left == 1) discard();
            else entityData.set(FADING, left - 1);
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Interaction fires once per hand, so this is limited to the main hand to avoid touching
        // twice per click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) TangleCopies.touch(sp, this);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Hidden from its owner; everyone else gets the normal check.
        return !getOwner().map(player.getUUID()::equals).orElse(false)
                && super.broadcastToPlayer(player);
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
    public boolean shouldShowName() {
        return false;
    }
}
