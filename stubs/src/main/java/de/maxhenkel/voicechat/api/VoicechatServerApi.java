// Stand-in for the Simple Voice Chat API's VoicechatServerApi: only what Mindworks calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position initialPosition);

    AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, short[] audio);

    void sendLocationalSoundPacketTo(VoicechatConnection receiver, LocationalSoundPacket packet);
}
