/*
 * Intercepts each message handed to addMessage before the chat component stores it. The message
 * argument is replaced by one passed first through Distortions.playerNamesIn and then through
 * CoordinateFog.chat.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.CoordinateFog;
import dev.qualeza.mindworks.client.Distortions;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** A chat line as the distorted mind reads it: players' names, then coordinates. */
@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/GuiMessageTag;)V",
            at = @At("HEAD"), argsOnly = true)
    private Component mindworks$read(Component message) {
        Component named = Distortions.playerNamesIn(message);
        String fogged = CoordinateFog.chat(named.getString());
        // A null from CoordinateFog.chat keeps the name-distorted component with its styling. Any
        // other string replaces it with an unstyled literal of that text.
        return fogged == null ? named : Component.literal(fogged);
    }
}
