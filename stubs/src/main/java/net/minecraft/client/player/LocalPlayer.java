// Stand-in for Minecraft's LocalPlayer: only what Mindworks calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();

    public LocalPlayer(ClientLevel clientLevel, GameProfile profile, ClientPacketListener connection) {
        super(clientLevel, profile);
        this.connection = connection;
    }
}
