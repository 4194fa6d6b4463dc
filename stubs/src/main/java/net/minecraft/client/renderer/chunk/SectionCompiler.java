// Stand-in for Minecraft's SectionCompiler: a section of the client's level meshed block by block, as the level
// renderer does when the section changed; drawing does nothing.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class SectionCompiler {
    private final BlockRenderDispatcher blockRenderer;

    public SectionCompiler(BlockRenderDispatcher blockRenderer) {
        this.blockRenderer = blockRenderer;
    }

    public Results compile(SectionPos sectionPos, RenderChunkRegion region, VertexSorting vertexSorting,
                           SectionBufferBuilderPack buffers) {
        // Ignores the region, sorting and buffer pack; Minecraft meshes from the region into those
        // buffers.
        ClientLevel level = Minecraft.getInstance().level;
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        PoseStack poseStack = new PoseStack();
        RandomSource random = RandomSource.create();
        for (BlockPos pos : BlockPos.betweenClosed(sectionPos.origin(), sectionPos.origin().offset(15, 15, 15))) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                // Block models only; Minecraft also meshes fluids.
                blockRenderer.renderBatched(state, pos, level, poseStack, buffer, true, random);
            }
        }
        buffer.build();
        // Empty results, unlike Minecraft's meshes and visibility data.
        return new Results();
    }

    public static final class Results {
    }
}
