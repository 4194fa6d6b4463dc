// Stand-in for the Simple Voice Chat API's OpusEncoder: only what Mindworks calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] audio);

    void close();
}
