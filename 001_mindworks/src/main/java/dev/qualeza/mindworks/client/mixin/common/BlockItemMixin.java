/*
 * Wraps the placeBlock call inside BlockItem.place, so RememberedHouse hears about a block only
 * after placement reports success. The original call always runs first, and its result is returned
 * unchanged.
 */
package dev.qualeza.mindworks.client.mixin.common;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.qualeza.mindworks.anchor.RememberedHouse;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A block a player placed may complete the remembered house. */
@Mixin(BlockItem.class)
public abstract class BlockItemMixin {
    @WrapOperation(method = "place(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/InteractionResult;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/BlockItem;placeBlock(Lnet/minecraft/world/item/context/BlockPlaceContext;Lnet/minecraft/world/level/block/state/BlockState;)Z"))
    private boolean mindworks$rememberedHouse(BlockItem item, BlockPlaceContext context, BlockState state, Operation<Boolean> original) {
        boolean placed = original.call(item, context, state);
        // A placement with no player, or with a non-server player, fails the instanceof check and
        // is not reported. In a BlockPlaceContext, getClickedPos is the position being placed
        // into, which can differ from the block that was clicked.
        if (placed && context.getPlayer() instanceof ServerPlayer player) RememberedHouse.onPlaced(player, context.getClickedPos());
        return placed;
    }
}
