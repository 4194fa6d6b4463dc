/*
 * Registers the ghost block and its block-entity type under the same id while the class loads;
 * calling the empty init forces that loading, which runs both registrations.
 */
package dev.qualeza.mindworks.block;

import dev.qualeza.mindworks.MindworksCore;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class MindworksBlocks {
    /**
     * Light comes from the LIGHT property, and spawning, redstone conduction, suffocation and view
     * blocking are all switched off.
     */
    public static final GhostBlock GHOST = Registry.register(
        BuiltInRegistries.BLOCK,
        MindworksCore.id("ghost"),
        new GhostBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.NONE)
            .noOcclusion()
            .dynamicShape()
            .noLootTable()
            .noTerrainParticles()
            .lightLevel(state -> state.getValue(GhostBlock.LIGHT))
            .isValidSpawn((state, world, pos, type) -> false)
            .isRedstoneConductor((state, world, pos) -> false)
            .isSuffocating((state, world, pos) -> false)
            .isViewBlocking((state, world, pos) -> false)));

    /**
     * Must stay declared after GHOST, since the builder takes that block as its only valid block.
     */
    public static final BlockEntityType<GhostBlockEntity> GHOST_ENTITY = Registry.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        MindworksCore.id("ghost"),
        BlockEntityType.Builder.of(GhostBlockEntity::new, GHOST).build(null));

    private MindworksBlocks() {
    }

    public static void init() {
    }
}
