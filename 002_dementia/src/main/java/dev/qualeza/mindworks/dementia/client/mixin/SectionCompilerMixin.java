/*
 * While a chunk section's mesh is built, each block's batched render call is wrapped in a check
 * against TangleHouses, and a position it hides adds no geometry. The check runs only at compile
 * time, so a change in what TangleHouses hides shows once the section is compiled again.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.qualeza.mindworks.dementia.client.TangleHouses;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A real block that a solid tangle copy stands over is left out of its section's mesh. */
@Mixin(SectionCompiler.class)
public abstract class SectionCompilerMixin {
	/**
	 * A false return skips renderBatched; the handler must take the dispatcher and every argument
	 * of that call, in order.
	 */
	@WrapWithCondition(method = "compile(Lnet/minecraft/core/SectionPos;Lnet/minecraft/client/renderer/chunk/RenderChunkRegion;Lcom/mojang/blaze3d/vertex/VertexSorting;Lnet/minecraft/client/renderer/SectionBufferBuilderPack;)Lnet/minecraft/client/renderer/chunk/SectionCompiler$Results;",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderBatched(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;)V"))
	private boolean mindworksDementia$hidden(BlockRenderDispatcher blocks, BlockState state, BlockPos pos,
			BlockAndTintGetter level, PoseStack poseStack, VertexConsumer consumer, boolean checkSides, RandomSource random) {
		// Only the position is consulted; the block state plays no part in the choice.
		return !TangleHouses.hides(pos);
	}
}
