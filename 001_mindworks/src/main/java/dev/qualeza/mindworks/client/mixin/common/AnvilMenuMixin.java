/*
 * Hands the anvil output a player takes to Songs.onAnvil at the start of onTake, before the game's
 * own taking logic runs. Only players that are ServerPlayer instances reach Songs; any other
 * player is ignored here.
 */
package dev.qualeza.mindworks.client.mixin.common;

import dev.qualeza.mindworks.anchor.Songs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** An anvil's result taken: a renamed disc may name a song. */
@Mixin(AnvilMenu.class)
public abstract class AnvilMenuMixin {
    @Inject(method = "onTake(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"))
    private void mindworks$song(Player player, ItemStack output, CallbackInfo ci) {
        if (player instanceof ServerPlayer server) Songs.onAnvil(server, output);
    }
}
