// The voice chat mod's stand-in voice server and its server API: plugins' events, players' voices, what each hears.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerPlayer;

public final class VoiceServer implements VoicechatServerApi, EventRegistration {
    public static final VoiceServer INSTANCE = new VoiceServer();
    // How far a player's voice carries.
    static final float DISTANCE = 32;
    /**
     * Event handlers are kept per event class in the order they were registered, with no
     * priorities, unlike the mod, which orders them by the priority given at registration.
     */
    private final Map<Class<?>, List<Consumer<?>>> handlers = new HashMap<>();
    /**
     * Sounds that the mod would send to a client over the network are only recorded here, by
     * player UUID, for heard to return; start clears them all.
     */
    private final Map<UUID, List<Sound>> heard = new HashMap<>();

    private VoiceServer() {
    }

    @Override
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> handler) {
        handlers.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(handler);
    }

    @SuppressWarnings("unchecked")
    private <T extends Event, E extends T> E fire(Class<T> eventClass, E event) {
        for (Consumer<?> handler : handlers.getOrDefault(eventClass, List.of())) {
            ((Consumer<T>) handler).accept(event);
        }
        return event;
    }

    // A new voice server: no one has heard anything yet.
    void start() {
        heard.clear();
        fire(VoicechatServerStartedEvent.class, new VoicechatServerStartedEvent() {
            @Override
            public VoicechatServerApi getVoicechat() {
                return VoiceServer.this;
            }

            @Override
            public void cancel() {
            }
        });
    }

    // A microphone packet from the speaker's client: the plugins hear it, then each player in reach, unless cancelled.
    public void microphone(ServerPlayer speaker, byte[] opus) {
        Sound voice = new Sound(opus, DISTANCE, null);
        Connection sender = new Connection(speaker);
        if (fire(MicrophonePacketEvent.class, new MicrophoneEvent(voice, sender)).cancelled) return;
        for (ServerPlayer listener : speaker.serverLevel().players()) {
            if (listener != speaker && listener.distanceTo(speaker) <= DISTANCE
                    && !fire(EntitySoundPacketEvent.class, new EntitySoundEvent(voice, sender, new Connection(listener))).cancelled) {
                send(listener, voice);
            }
        }
    }

    // What the player's client was sent, in order.
    public List<Sound> heard(ServerPlayer player) {
        return heard.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
    }

    void send(ServerPlayer player, Sound sound) {
        heard(player).add(sound);
    }

    @Override
    public OpusDecoder createDecoder() {
        return new Opus();
    }

    @Override
    public OpusEncoder createEncoder() {
        return new Opus();
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new Point(x, y, z);
    }

    @Override
    public VoicechatApi.ServerLevel fromServerLevel(Object serverLevel) {
        return new VoiceLevel((net.minecraft.server.level.ServerLevel) serverLevel);
    }

    @Override
    public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, VoicechatApi.ServerLevel level, Position initialPosition) {
        // The channelId is ignored in this stub, whereas the mod gives the new channel that id.
        return new Channel(((VoiceLevel) level).level(), (Point) initialPosition);
    }

    @Override
    public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, short[] audio) {
        return () -> ((Channel) channel).play(encoder, audio);
    }

    @Override
    public void sendLocationalSoundPacketTo(VoicechatConnection receiver, LocationalSoundPacket packet) {
        send(((Connection) receiver).player(), (Sound) packet);
    }
}
