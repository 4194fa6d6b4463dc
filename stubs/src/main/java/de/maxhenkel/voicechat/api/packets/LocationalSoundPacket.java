// Stand-in for the Simple Voice Chat API's LocationalSoundPacket: only what Mindworks calls.
package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalSoundPacket {
    interface Builder {
        Builder position(Position position);

        Builder distance(float distance);

        Builder opusEncodedData(byte[] data);

        LocationalSoundPacket build();
    }
}
