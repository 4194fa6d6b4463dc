// Stand-in for the Simple Voice Chat API's VoicechatApi: only what Mindworks calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();

    OpusEncoder createEncoder();

    Position createPosition(double x, double y, double z);

    ServerLevel fromServerLevel(Object serverLevel);

    interface ServerLevel {
    }
}
