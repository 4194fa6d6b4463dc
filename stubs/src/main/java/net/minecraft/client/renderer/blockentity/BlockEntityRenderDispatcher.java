// Stand-in for Minecraft's BlockEntityRenderDispatcher: only what Mindworks calls.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final BlockRenderDispatcher blocks;

    public BlockEntityRenderDispatcher(BlockRenderDispatcher blocks) {
        this.blocks = blocks;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityRendererProvider<?> provider = BlockEntityRenderers.PROVIDERS.get(blockEntity.getType());
        if (provider == null) {
            return null;
        }
        // Built lazily on first use per type; Minecraft builds every renderer on resource reload.
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(blockEntity.getType(),
                type -> provider.create(new BlockEntityRendererProvider.Context(this, blocks)));
    }
}
