package dev.qualeza.mindworks.dementia.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.qualeza.mindworks.dementia.tangle.Tangle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Tells the Tangle of every block a player places, with the state that stood there before.
@Mixin(BlockItem.class)
public abstract class BlockItemMixin {
	/**
	 * The state is read before the block is set, so it is what the placement replaced.
	 */
	@WrapOperation(method = "place(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/InteractionResult;",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/BlockItem;placeBlock(Lnet/minecraft/world/item/context/BlockPlaceContext;Lnet/minecraft/world/level/block/state/BlockState;)Z"))
	private boolean mindworksDementia$forgetLater(BlockItem item, BlockPlaceContext context, BlockState state, Operation<Boolean> original) {
		Level world = context.getLevel();
		BlockPos pos = context.getClickedPos();
		BlockState before = world.getBlockState(pos);
		boolean placed = original.call(item, context, state);
		// Only blocks a player placed are forgotten.
		if (placed && context.getPlayer() != null) {
			Tangle.onPlaced(world, pos, before);
		}
		return placed;
	}
}
