package dev.qualeza.mindworks.dementia.mixin;

import dev.qualeza.mindworks.dementia.tangle.TangleCopies;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Keeps a player lost in their Tangle from being sent to the visitors who have not found them yet.
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
	@Inject(method = "broadcastToPlayer(Lnet/minecraft/server/level/ServerPlayer;)Z", at = @At("HEAD"), cancellable = true)
	private void mindworksDementia$hideLost(ServerPlayer spectator, CallbackInfoReturnable<Boolean> cir) {
		if (TangleCopies.hidden((ServerPlayer) (Object) this, spectator)) {
			cir.setReturnValue(false);
		}
	}
}
