/*
 * Calls Comfort.onPickup with the item entity and the player just before Inventory.add is invoked
 * inside playerTouch. Comfort therefore sees the stack while it still belongs to the entity on the
 * ground. The hook fires each time that add call is reached, whether or not the add then succeeds.
 */
package dev.qualeza.mindworks.client.mixin.common;

import dev.qualeza.mindworks.anchor.Comfort;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A player picking up an item: Comfort sees it before it goes into the inventory. */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {
    @Inject(method = "playerTouch(Lnet/minecraft/world/entity/player/Player;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Inventory;add(Lnet/minecraft/world/item/ItemStack;)Z"))
    private void mindworks$keepsake(Player player, CallbackInfo ci) {
        Comfort.onPickup((ItemEntity) (Object) this, player);
    }
}
