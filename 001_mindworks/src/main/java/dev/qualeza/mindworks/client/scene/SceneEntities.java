/*
 * Converts world entities into tagged NBT compounds and rebuilds them as posed client entities for
 * scenes. capture picks one of three payloads: a lightning seed, a player's identity with a
 * shown-part mask and equipment, or the entity's full passenger NBT. It then adds the interpolated
 * position, rotation, pose and animation shared by all three. restore tests the same keys in the
 * same order to choose how to rebuild, so any key renamed on one side must be renamed on the
 * other. isPetOf reads the stored "data" compound, so only non-player, non-lightning captures can
 * match.
 */
package dev.qualeza.mindworks.client.scene;

import com.mojang.authlib.GameProfile;

import dev.qualeza.mindworks.client.mixin.EntityWaterAccessor;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Entity serialisation for the scene tools: captures entities into NBT and rebuilds them
 * as posed client-side entities.
 */
final class SceneEntities {

    private SceneEntities() {}

    /**
     * Captures a world entity's state (NBT via {@code saveAsPassenger}, position, pose,
     * body animation) into scene form. Null when the entity cannot be serialised.
     */
    @Nullable
    static CompoundTag capture(Entity entity, float partial, RegistryAccess registries) {
        CompoundTag entityTag = new CompoundTag();
        // A bolt keeps only its seed; restore builds a fresh bolt around it.
        if (entity instanceof LightningBolt bolt) {
            entityTag.putLong("lightning", bolt.seed);
        } else if (entity instanceof Player player) {
            entityTag.putUUID("player", player.getUUID());
            entityTag.putString("name", player.getGameProfile().getName());
            // Each shown part ORs in its bit, e.g. two parts with masks 1 and 2 give 3;
            // ScenePlayer tests the same bits with AND.
            int parts = 0;
            for (PlayerModelPart part : PlayerModelPart.values()) {
                if (player.isModelPartShown(part)) {
                    parts |= part.getMask();
                }
            }
            entityTag.putInt("parts", parts);
            CompoundTag equipment = new CompoundTag();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = player.getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    // Entries are keyed by slot name, the key restore looks up; empty slots are
                    // left out.
                    equipment.put(slot.getName(), stack.save(registries));
                }
            }
            entityTag.put("equipment", equipment);
        } else {
            CompoundTag data = new CompoundTag();
            // A false result aborts the whole capture, so callers must handle a null tag.
            if (!entity.saveAsPassenger(data)) {
                return null;
            }
            entityTag.put("data", data);
        }
        // Interpolating with the partial tick stores where the entity was drawn this frame:
        // partial 0.5, xo 10, x 12 gives 11.
        entityTag.putDouble("x", Mth.lerp(partial, entity.xo, entity.getX()));
        entityTag.putDouble("y", Mth.lerp(partial, entity.yo, entity.getY()));
        entityTag.putDouble("z", Mth.lerp(partial, entity.zo, entity.getZ()));
        entityTag.putFloat("yaw", entity.getViewYRot(partial));
        entityTag.putFloat("pitch", entity.getViewXRot(partial));
        // The enum name is stored; restore falls back to STANDING if the name no longer parses.
        entityTag.putString("pose", entity.getPose().name());
        entityTag.putBoolean("sneaking", entity.isShiftKeyDown());
        entityTag.putBoolean("in_water", entity.isInWater());
        if (entity instanceof LivingEntity living) {
            // rotLerp interpolates across the wrap point: from 350 to 10 at 0.5 it gives 360
            // rather than 180.
            entityTag.putFloat("body", Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot));
            entityTag.putFloat("head", Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot));
            entityTag.putFloat("limb_pos", living.walkAnimation.position(partial));
            entityTag.putFloat("limb_speed", living.walkAnimation.speed(partial));
            // The bed key appears only for sleeping entities, which is why restore checks for it.
            living.getSleepingPos().ifPresent(bed -> entityTag.put("bed", NbtUtils.writeBlockPos(bed)));
        }
        // Cats are tamable, so they take the first branch here and also get the separate lying
        // flag below.
        if (entity instanceof TamableAnimal pet) {
            entityTag.putBoolean("sitting", pet.isInSittingPose());
        } else if (entity instanceof Fox fox) {
            entityTag.putBoolean("sitting", fox.isSitting());
        } else if (entity instanceof Panda panda) {
            entityTag.putBoolean("sitting", panda.isSitting());
        }
        if (entity instanceof Cat cat) {
            entityTag.putBoolean("lying", cat.isLying());
        }
        return entityTag;
    }

    /**
     * Rebuilds a captured entity as a client entity posed at its capture state.
     * Null when the entity data cannot be recreated.
     */
    @Nullable
    static Entity restore(CompoundTag entityTag, ClientLevel level) {
        Entity entity;
        // Branches mirror capture: the key present decides whether this is lightning, a player or
        // a plain entity.
        if (entityTag.contains("lightning")) {
            LightningBolt bolt = new LightningBolt(EntityType.LIGHTNING_BOLT, level);
            bolt.seed = entityTag.getLong("lightning");
            entity = bolt;
        } else if (entityTag.hasUUID("player")) {
            // player() returns Entity, so the cast is needed to set equipment slots.
            Player player = (Player) player(level, entityTag.getUUID("player"),
                    entityTag.getString("name"), entityTag.getInt("parts"));
            CompoundTag equipment = entityTag.getCompound("equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Slots with no entry stay empty, and a stack that fails to parse is skipped.
                if (equipment.contains(slot.getName())) {
                    ItemStack.parse(level.registryAccess(), equipment.get(slot.getName()))
                            .ifPresent(stack -> player.setItemSlot(slot, stack));
                }
            }
            entity = player;
        } else {
            // The type is read from the id inside the stored data; an unknown or unreadable type
            // yields null.
            entity = EntityType.create(entityTag.getCompound("data"), level).orElse(null);
            if (entity == null) {
                return null;
            }
        }
        float yaw = entityTag.getFloat("yaw");
        float pitch = entityTag.getFloat("pitch");
        entity.moveTo(entityTag.getDouble("x"), entityTag.getDouble("y"), entityTag.getDouble("z"),
                yaw, pitch);
        // Old position and rotation are made equal to the current ones, so render interpolation at
        // any partial tick shows the same still pose.
        entity.setOldPosAndRot();
        entity.yRotO = yaw;
        entity.xRotO = pitch;
        try {
            entity.setPose(Pose.valueOf(entityTag.getString("pose")));
        } catch (IllegalArgumentException e) {
            entity.setPose(Pose.STANDING);
        }
        entity.setShiftKeyDown(entityTag.getBoolean("sneaking"));
        ((EntityWaterAccessor) entity).mindworks$setTouchingWater(entityTag.getBoolean("in_water"));
        if (entity instanceof LivingEntity living) {
            // Current and previous angles are set together for the same reason as the old rotation
            // above.
            living.yBodyRot = living.yBodyRotO = entityTag.getFloat("body");
            living.yHeadRot = living.yHeadRotO = entityTag.getFloat("head");
            living.walkAnimation.update(entityTag.getFloat("limb_pos"), 1.0F);
            // Speed is set after update so the captured speed is what remains.
            living.walkAnimation.setSpeed(entityTag.getFloat("limb_speed"));
            if (entityTag.contains("bed")) {
                NbtUtils.readBlockPos(entityTag, "bed").ifPresent(living::setSleepingPos);
            }
        }
        // A missing key reads as false, so entities captured without the flag stand.
        boolean sitting = entityTag.getBoolean("sitting");
        if (entity instanceof TamableAnimal pet) {
            pet.setInSittingPose(sitting);
        } else if (entity instanceof Fox fox) {
            fox.setSitting(sitting);
        } else if (entity instanceof Panda panda) {
            panda.sit(sitting);
        }
        if (entity instanceof Cat cat) {
            cat.setLying(entityTag.getBoolean("lying"));
        }
        return entity;
    }

    /** Creates a scene player with the given profile and shown model parts. */
    private static Entity player(ClientLevel level, UUID uuid, String name, int parts) {
        return new ScenePlayer(level, new GameProfile(uuid, name), parts);
    }

    /** Whether a captured entity is a pet owned by the given player. */
    static boolean isPetOf(CompoundTag entity, UUID owner) {
        CompoundTag data = entity.getCompound("data");
        // A missing data compound reads as an empty tag, so players and lightning return false.
        return data.hasUUID("Owner") && data.getUUID("Owner").equals(owner);
    }

    /** Whether a live entity is an owned pet. */
    static boolean isPet(Entity entity) {
        // A null owner UUID means the ownable entity is untamed, so it is not counted as a pet.
        return entity instanceof OwnableEntity owned && owned.getOwnerUUID() != null;
    }

    /** Light sample position: the entity's eye position. */
    static BlockPos lightPos(Entity entity) {
        // containing floors each coordinate, so an eye height of 65.62 samples block y 65.
        return BlockPos.containing(entity.getEyePosition());
    }
}
