// Stand-in for Minecraft's Entity: only what Mindworks calls.
package net.minecraft.world.entity;

import com.google.gson.JsonPrimitive;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity implements AttachmentTarget {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    protected final RandomSource random = RandomSource.create();
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean hurtMarked;
    public float fallDistance;
    public int tickCount;
    protected boolean wasTouchingWater;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.bb = getDefaultDimensions(pose).makeBoundingBox(position);
    }

    @Override
    public Map<AttachmentType<?>, Object> fabricAttachments() {
        return attachments;
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public boolean saveAsPassenger(CompoundTag tag) {
        if (isRemoved() || !type.canSerialize()) {
            return false;
        }
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    /**
     * Only the UUID, CustomName and subclass data are written, while Minecraft's saveWithoutId
     * also stores position, motion, rotation, fall distance, flags and tags. The name goes out as
     * a plain JSON string, so any styling is lost, where Minecraft serializes the full component.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        if (customName != null) {
            tag.putString("CustomName", new JsonPrimitive(customName.getString()).toString());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    /**
     * Only what saveWithoutId writes here is read back, so position, motion and tags are not
     * restored as they are in Minecraft.
     */
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("CustomName")) {
            customName = Component.Serializer.fromJson(tag.getString("CustomName"), registryAccess());
        }
        readAdditionalSaveData(tag);
    }

    /**
     * In Minecraft the level calls setOldPosAndRot and raises tickCount before calling tick(), and
     * tick() runs baseTick for water, fire and more. Here tick() does only those two steps.
     */
    public void tick() {
        setOldPosAndRot();
        tickCount++;
    }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return type.getDimensions();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getY(double scale) {
        return getY() + getBbHeight() * scale;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockY() {
        return Mth.floor(position.y);
    }

    public double getRandomX(double scale) {
        return getX() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public double getRandomY() {
        return getY() + getBbHeight() * random.nextDouble();
    }

    public double getRandomZ(double scale) {
        return getZ() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public double getEyeY() {
        return getY() + getDefaultDimensions(pose).eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partial) {
        return getPosition(partial).add(0.0, getEyeY() - getY(), 0.0);
    }

    public Vec3 getViewVector(float partial) {
        float pitch = getViewXRot(partial) * Mth.DEG_TO_RAD;
        float yaw = -getViewYRot(partial) * Mth.DEG_TO_RAD;
        float h = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * h, -Mth.sin(pitch), Mth.cos(yaw) * h);
    }

    // The view turned a quarter up: square to it, toward the top of the view.
    public Vec3 getUpVector(float partial) {
        float pitch = (getViewXRot(partial) - 90.0F) * Mth.DEG_TO_RAD;
        float yaw = -getViewYRot(partial) * Mth.DEG_TO_RAD;
        float h = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * h, -Mth.sin(pitch), Mth.cos(yaw) * h);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public float getViewYRot(float partial) {
        return Mth.lerp(partial, yRotO, yRot);
    }

    public float getViewXRot(float partial) {
        return Mth.lerp(partial, xRotO, xRot);
    }

    public float getVisualRotationYInDegrees() {
        return getYRot();
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = getDefaultDimensions(pose).makeBoundingBox(position);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /**
     * Unlike Minecraft's moveTo, this does not reset the old position and rotation, so getPosition
     * and getViewYRot still lerp from the previous values.
     */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /**
     * This is cruder than Minecraft's version. An axis whose move reaches any cell with a
     * non-empty collision shape is zeroed outright rather than shortened to the contact point. The
     * order is always Y, X, Z, and the entity and shapes arguments are ignored.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        double x = movement.x, y = movement.y, z = movement.z;
        if (y != 0.0 && blocked(level, box.move(0.0, y, 0.0))) {
            y = 0.0;
        }
        box = box.move(0.0, y, 0.0);
        if (x != 0.0 && blocked(level, box.move(x, 0.0, 0.0))) {
            x = 0.0;
        }
        box = box.move(x, 0.0, 0.0);
        if (z != 0.0 && blocked(level, box.move(0.0, 0.0, z))) {
            z = 0.0;
        }
        return new Vec3(x, y, z);
    }

    private static boolean blocked(Level level, AABB box) {
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - 1.0E-7); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY - 1.0E-7); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - 1.0E-7); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return (float) bb.getXsize();
    }

    public float getBbHeight() {
        return (float) bb.getYsize();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        // Minecraft ignores a non-finite rotation here, and in setXRot, while this stub stores it.
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        this.bb = getDefaultDimensions(pose).makeBoundingBox(position);
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * This is always false, while Minecraft reads the invisible flag from synced data.
     */
    public boolean isInvisible() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isOnFire() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        // Minecraft refuses a tag once an entity has 1024, while this stub has no limit.
        return tags.add(tag);
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public void remove(RemovalReason reason) {
        this.removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith();
    }

    public boolean isPushable() {
        return false;
    }

    public boolean displayFireAnimation() {
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // This checks only the flag, while Minecraft also counts removal and lets some damage
        // types get past invulnerability.
        return invulnerable;
    }

    public boolean shouldShowName() {
        // This is always false, while Minecraft shows the name when a custom name is set and
        // marked visible.
        return false;
    }

    public boolean broadcastToPlayer(ServerPlayer player) {
        return true;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void playerTouch(Player player) {
    }

    public enum RemovalReason {
        DISCARDED
    }
}
