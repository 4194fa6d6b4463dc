/*
 * Empty block entity for ghost blocks, bound to the GHOST_ENTITY type from MindworksBlocks; it
 * holds no data or behaviour of its own.
 */
package dev.qualeza.mindworks.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity attached to every {@link GhostBlock}. */
public final class GhostBlockEntity extends BlockEntity {
    public GhostBlockEntity(final BlockPos pos, final BlockState state) {
        super(MindworksBlocks.GHOST_ENTITY, pos, state);
    }
}
