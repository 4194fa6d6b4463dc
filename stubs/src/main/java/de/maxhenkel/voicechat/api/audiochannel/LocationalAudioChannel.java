// Stand-in for the Simple Voice Chat API's LocationalAudioChannel: only what Mindworks calls.
package de.maxhenkel.voicechat.api.audiochannel;

public interface LocationalAudioChannel extends AudioChannel {
    void setDistance(float distance);
}
