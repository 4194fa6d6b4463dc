// Stand-in for Minecraft's ChatComponent: the chat's lines, kept as plain state.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import org.jetbrains.annotations.Nullable;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        addMessage(message, null, null);
    }

    // Every chat line, the players' and the system's, comes here.
    public void addMessage(Component message, @Nullable MessageSignature signature, @Nullable GuiMessageTag tag) {
        messages.add(message);
    }
}
