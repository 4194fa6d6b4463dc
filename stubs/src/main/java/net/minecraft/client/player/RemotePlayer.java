// Stand-in for Minecraft's RemotePlayer: only what Mindworks calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel clientLevel, GameProfile profile) {
        super(clientLevel, profile);
    }
}
