// Stand-in for the Simple Voice Chat API's MicrophonePacket: only what Mindworks calls.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();
}
