// The voice chat mod's stand-in event for a microphone packet that reached its voice server.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

final class MicrophoneEvent extends VoiceEvent<MicrophonePacket> implements MicrophonePacketEvent {
    MicrophoneEvent(MicrophonePacket packet, Connection sender) {
        super(packet, sender, null);
    }
}
