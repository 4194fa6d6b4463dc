// Stand-in for the Simple Voice Chat API's PacketEvent: only what Mindworks calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface PacketEvent<P> extends ServerEvent {
    P getPacket();

    VoicechatConnection getSenderConnection();

    VoicechatConnection getReceiverConnection();
}
