// The voice chat mod's stand-in connection of a player to its voice server.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import java.util.UUID;

// Its own member type ServerPlayer hides the game's, so the game's is named in full.
record Connection(net.minecraft.server.level.ServerPlayer player) implements VoicechatConnection, VoicechatConnection.ServerPlayer {
    @Override
    public VoicechatConnection.ServerPlayer getPlayer() {
        return this;
    }

    @Override
    public UUID getUuid() {
        return player.getUUID();
    }
}
