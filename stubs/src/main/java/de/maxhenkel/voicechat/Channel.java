// The voice chat mod's stand-in locational audio channel: what it plays is sent, frame by frame, to the players near it.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class Channel implements LocationalAudioChannel {
    // 20 ms of 48 kHz mono.
    private static final int FRAME = 960;
    private final ServerLevel level;
    private final Point position;
    private float distance = VoiceServer.DISTANCE;
    private Predicate<VoicechatConnection.ServerPlayer> filter = player -> true;

    Channel(ServerLevel level, Point position) {
        this.level = level;
        this.position = position;
    }

    @Override
    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public void setFilter(Predicate<VoicechatConnection.ServerPlayer> filter) {
        this.filter = filter;
    }

    // The whole audio at once, in frames, the last filled up with silence.
    void play(OpusEncoder encoder, short[] audio) {
        for (ServerPlayer player : level.players()) {
            if (player.getEyePosition().distanceTo(new Vec3(position.x(), position.y(), position.z())) <= distance
                    && filter.test(new Connection(player))) {
                for (int at = 0; at < audio.length; at += FRAME) {
                    short[] frame = Arrays.copyOfRange(audio, at, at + FRAME);
                    VoiceServer.INSTANCE.send(player, new Sound(encoder.encode(frame), distance, position));
                }
            }
        }
    }
}
