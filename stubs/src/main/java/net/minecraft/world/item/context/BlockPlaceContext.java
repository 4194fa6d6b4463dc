// Stand-in for Minecraft's BlockPlaceContext: only what Mindworks calls, and where a use places a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

public class BlockPlaceContext {
    private final Player player;
    private final Level level;
    private final ItemStack stack;
    private final BlockPos clickedPos;
    private final Direction clickedFace;

    // A replaceable block is placed into; anything else is placed against, on the face that was hit.
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.level = player.level();
        this.stack = stack;
        BlockPos pos = hit.getBlockPos();
        this.clickedPos = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(hit.getDirection());
        this.clickedFace = hit.getDirection();
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    public Direction getClickedFace() {
        return clickedFace;
    }

    public ItemStack getItemInHand() {
        return stack;
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }
}
