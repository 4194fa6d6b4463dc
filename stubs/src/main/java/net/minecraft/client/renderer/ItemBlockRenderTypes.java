// Stand-in for Minecraft's ItemBlockRenderTypes: only what Mindworks calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    /**
     * Always solid; Minecraft picks each block's layer.
     */
    public static RenderType getChunkRenderType(BlockState state) {
        return RenderType.solid();
    }

    public static RenderType getMovingBlockRenderType(BlockState state) {
        return RenderType.solid();
    }

    public static RenderType getRenderLayer(FluidState fluid) {
        return RenderType.translucent();
    }
}
