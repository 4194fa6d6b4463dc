// Stand-in for Minecraft's LivingEntity: only what Mindworks calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private Optional<BlockPos> sleepingPos = Optional.empty();
    private float health = 20.0F;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public int swingTime;
    public int hurtTime;
    public int hurtDuration;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            health = tag.getFloat("Health");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    /**
     * Always 1 here, while Minecraft takes the scale from the entity's scale attribute.
     */
    public float getScale() {
        return 1.0F;
    }

    /**
     * The full amount comes off health here, with no armor, effects, absorption or short
     * invulnerability after a hit as in Minecraft, and AFTER_DAMAGE receives that same amount as
     * both the base and the dealt damage.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || isDeadOrDying()
                || !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        setHealth(health - amount);
        hurtTime = hurtDuration = 10;
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /**
     * Only fires the event here, while Minecraft's die also marks the entity dead and drops its
     * loot.
     */
    public void die(DamageSource source) {
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    /**
     * Fixed at 20 here, while Minecraft reads it from the max health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public boolean addEffect(MobEffectInstance effect) {
        return effects.put(effect.getEffect(), effect) == null;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public boolean isHolding(Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public boolean onClimbable() {
        return false;
    }

    /**
     * Points are sampled every 0.25 blocks, and any block with a non-empty collision shape at a
     * sample blocks the view, even where the line misses that shape, while Minecraft traces the
     * ray against the shapes themselves.
     */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        double length = from.distanceTo(to);
        if (length > 128.0) {
            return false;
        }
        for (double d = 0.25; d < length; d += 0.25) {
            BlockPos pos = BlockPos.containing(from.lerp(to, d / length));
            if (!level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public Optional<BlockPos> getSleepingPos() {
        return sleepingPos;
    }

    public void setSleepingPos(BlockPos pos) {
        this.sleepingPos = Optional.of(pos);
    }

    public boolean isSleeping() {
        return sleepingPos.isPresent();
    }

    // The bed shows itself occupied while someone lies in it.
    public void startSleeping(BlockPos pos) {
        setBedOccupied(pos, true);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setPose(Pose.SLEEPING);
        setSleepingPos(pos);
        EntitySleepEvents.START_SLEEPING.invoker().onStartSleeping(this, pos);
    }

    /**
     * The entity is left where it lay, while Minecraft moves it to a stand-up spot beside the bed.
     */
    public void stopSleeping() {
        sleepingPos.ifPresent(pos -> {
            setBedOccupied(pos, false);
            sleepingPos = Optional.empty();
            setPose(Pose.STANDING);
            EntitySleepEvents.STOP_SLEEPING.invoker().onStopSleeping(this, pos);
        });
    }

    private void setBedOccupied(BlockPos pos, boolean occupied) {
        BlockState bed = level().getBlockState(pos);
        if (bed.getBlock() instanceof BedBlock) {
            level().setBlock(pos, bed.setValue(BedBlock.OCCUPIED, occupied), 3);
        }
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    protected void updateSwingTime() {
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
    }
}
