// Stand-in for the Simple Voice Chat API's AudioPlayer: only what Mindworks calls.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioPlayer {
    void startPlaying();
}
