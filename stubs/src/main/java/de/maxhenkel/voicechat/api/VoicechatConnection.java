// Stand-in for the Simple Voice Chat API's VoicechatConnection: only what Mindworks calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    interface ServerPlayer {
        UUID getUuid();
    }
}
