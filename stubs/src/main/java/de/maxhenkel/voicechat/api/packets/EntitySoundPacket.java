// Stand-in for the Simple Voice Chat API's EntitySoundPacket: only what Mindworks calls.
package de.maxhenkel.voicechat.api.packets;

public interface EntitySoundPacket {
    byte[] getOpusEncodedData();

    float getDistance();

    LocationalSoundPacket.Builder locationalSoundPacketBuilder();
}
