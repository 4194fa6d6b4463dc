// Stand-in for Fabric API's UseItemCallback: the first non-PASS result wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = EventFactory.createArrayBacked(UseItemCallback.class,
            ls -> (player, world, hand) -> {
                for (UseItemCallback l : ls) {
                    InteractionResultHolder<ItemStack> result = l.interact(player, world, hand);
                    if (result.getResult() != InteractionResult.PASS) return result;
                }
                // With no deciding listener, this stub passes the held stack, where Fabric API
                // passes an empty stack.
                return InteractionResultHolder.pass(player.getItemInHand(hand));
            });

    InteractionResultHolder<ItemStack> interact(Player player, Level world, InteractionHand hand);
}
