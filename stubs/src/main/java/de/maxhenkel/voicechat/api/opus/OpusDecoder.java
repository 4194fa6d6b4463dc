// Stand-in for the Simple Voice Chat API's OpusDecoder: only what Mindworks calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    void close();
}
