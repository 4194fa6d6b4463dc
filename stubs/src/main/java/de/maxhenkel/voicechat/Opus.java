// The voice chat mod's stand-in Opus coder: samples pass through plainly, two little-endian bytes each.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Opus implements OpusEncoder, OpusDecoder {
    @Override
    public byte[] encode(short[] audio) {
        ByteBuffer data = ByteBuffer.allocate(audio.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.asShortBuffer().put(audio);
        return data.array();
    }

    @Override
    public short[] decode(byte[] data) {
        short[] audio = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audio);
        return audio;
    }

    // Plain samples hold no coder state, so there is nothing to free.
    @Override
    public void close() {
    }
}
