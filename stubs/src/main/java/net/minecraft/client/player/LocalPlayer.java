// Stand-in for Minecraft's LocalPlayer: only what Mindworks calls, and what it is told shown in the chat or the action bar.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();
    // What the server granted this player.
    public int permissionLevel;

    public LocalPlayer(ClientLevel clientLevel, GameProfile profile, ClientPacketListener connection) {
        super(clientLevel, profile);
        this.connection = connection;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.getInstance().gui.setOverlayMessage(message, false);
        } else {
            Minecraft.getInstance().gui.getChat().addMessage(message);
        }
    }
}
