// Stand-in for Minecraft's BlockPlaceContext: only what Mindworks calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final BlockPos clickedPos;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.clickedPos = hit.getBlockPos();
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }
}
