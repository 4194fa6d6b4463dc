// Stand-in for Minecraft's ServerPlayerGameMode: only what Mindworks calls, and a player's use of a block.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = type;
        return true;
    }

    // Fabric's UseBlockCallback first, then the block's own use unless sneaking, then a held block is placed.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (result == InteractionResult.PASS && !player.isShiftKeyDown()) {
            result = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
        }
        if (result == InteractionResult.PASS && stack.getItem() instanceof BlockItem item) {
            result = item.place(new BlockPlaceContext(player, hand, stack, hit));
        }
        return result;
    }
}
