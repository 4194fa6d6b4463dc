package dev.qualeza.mindworks.entity;

import dev.qualeza.mindworks.MindworksCore;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

/**
 * Entity types of the mod. Shadows are never saved, cannot be summoned and are not
 * tracked to clients.
 */
public final class MindworksEntities {
    /**
     * The type is registered when this class loads, so calling init() registers it first. Its 0.6
     * by 1.8 size matches a player. A tracking range of 0 keeps it from being sent to clients.
     */
    public static final EntityType<ShadowEntity> SHADOW = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            MindworksCore.id("shadow"),
            EntityType.Builder.of(ShadowEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .noSave()
                    .noSummon()
                    .clientTrackingRange(0)
                    .build(MindworksCore.id("shadow").toString()));

    private MindworksEntities() {
    }

    /**
     * The attributes are registered after SHADOW itself, because touching SHADOW loads the class
     * and registers the type.
     */
    public static void init() {
        // Mobs need default attributes to be created.
        FabricDefaultAttributeRegistry.register(SHADOW, Mob.createMobAttributes());
    }
}
