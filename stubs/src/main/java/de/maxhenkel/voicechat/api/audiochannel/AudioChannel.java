// Stand-in for the Simple Voice Chat API's AudioChannel: only what Mindworks calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection.ServerPlayer;
import java.util.function.Predicate;

public interface AudioChannel {
    void setFilter(Predicate<ServerPlayer> filter);
}
