// The voice chat mod's stand-in packet event: what it hands its plugins about a voice, cancellable.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.PacketEvent;
import org.jetbrains.annotations.Nullable;

class VoiceEvent<P> implements PacketEvent<P> {
    private final P packet;
    private final VoicechatConnection sender;
    @Nullable
    private final VoicechatConnection receiver;
    boolean cancelled;

    VoiceEvent(P packet, VoicechatConnection sender, @Nullable VoicechatConnection receiver) {
        this.packet = packet;
        this.sender = sender;
        this.receiver = receiver;
    }

    @Override
    public P getPacket() {
        return packet;
    }

    @Override
    public VoicechatConnection getSenderConnection() {
        return sender;
    }

    @Override
    public VoicechatConnection getReceiverConnection() {
        return receiver;
    }

    @Override
    public VoicechatServerApi getVoicechat() {
        return VoiceServer.INSTANCE;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
