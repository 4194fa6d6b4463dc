/*
 * Calls ChestDisorder.contentsArrived at the TAIL of the handler for a full container-content
 * packet, after the game has applied the packet's items. The packet itself is not passed on.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import dev.qualeza.mindworks.dementia.client.ChestDisorder;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A container's content from the server, once it fills the slots. */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
	@Inject(method = "handleContainerContent(Lnet/minecraft/network/protocol/game/ClientboundContainerSetContentPacket;)V",
			at = @At("TAIL"))
	private void mindworksDementia$contents(ClientboundContainerSetContentPacket packet, CallbackInfo ci) {
		ChestDisorder.contentsArrived();
	}
}
