package dev.qualeza.mindworks.dementia.voice;

import com.mojang.brigadier.CommandDispatcher;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import dev.qualeza.mindworks.anchor.Recognitions;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.tangle.TangleQuest;
import dev.qualeza.mindworks.state.MindStates;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * VoiceChat integration: voices of players a critical player does not
 * recognise are moved to a spot a few blocks away from the listener, which
 * jumps every few seconds, and the voice is broken up (frames muted, samples
 * crushed and held, a ring modulation over it). Speech is also recorded into
 * small per-speaker buffers of phrases; in the tangle dimension other
 * players' phrases are revoiced by the {@link Whisperer} and whispered to a
 * player from just behind them, and near a fire a recorded phrase answers
 * back from the fire with an echo.
 */
@ForgeVoicechatPlugin
public final class MindworksVoice implements VoicechatPlugin {

    /** VoiceChat frame size: 20 ms of 48 kHz mono. */
    private static final int FRAME = 960;

    /** How often (ticks) each stranger's hallucination jumps to a new spot. */
    private static final int MOVE_EVERY = 60;

    /** Hallucinated distance band, small: never far enough to read as real. */
    private static final double SPOT_MIN = 4.0, SPOT_MAX = 10.0;

    // Signal breakdown: frames drop to silence, samples are overdriven,
    // crushed and held, playback sometimes runs backwards, and a ring
    // modulation runs over all of it. Think bad radio link, not synth.

    /** Per-frame probability of the frame dropping to total silence. */
    private static final float DROPOUT = 0.16f;
    /** Per-frame probability of playing the frame backwards. */
    private static final float BACKWARDS = 0.12f;
    /** Bit-crush levels over the 16-bit range: phone-call thin, short of digital crunch. */
    private static final int CRUSH_LEVELS = 24;
    /** Sample-hold factor: every Nth sample is kept: a decimated voice. */
    private static final int HOLD = 5;
    /** Clip drive before the crush: a little overdriven, not shredded. */
    private static final float DRIVE = 2.2f;
    /** Ring-modulation carrier (Hz): the metallic smear. */
    private static final double RING_HZ = 43.0;
    /**
     * Carried across frames so the ring carrier does not restart at each frame. It is one static
     * counter shared by every speaker-listener pair.
     */
    private static long ringPhase;

    // The fire echo: recorded speech answers back from a fire near the player.

    /** How near a fire must be for the echo. */
    private static final double FIRE_HEAR = 10.0;
    /** Echo cadence range, in ticks: a voice from the fire now and then,
     *  not every phrase. */
    private static final int ECHO_MIN_GAP = 240, ECHO_MAX_GAP = 500;
    /** Echo mix level. */
    private static final float ECHO_VOLUME = 0.8f;
    /**
     * Maps each listener to the tick before which no echo plays. A missing entry means an echo is
     * due now.
     */
    private static final Map<UUID, Long> NEXT_ECHO = new ConcurrentHashMap<>();

    // The buffer the whisper revoices: spoken phrases only, not the room,
    // and bounded so a long session cannot grow it without end.

    /** Frames of speech worth keeping: 0.6 s .. 3 s. */
    private static final int PHRASE_MIN = 30, PHRASE_MAX = 150;
    /** Quiet frames (~0.3 s) that close a phrase. */
    private static final int PHRASE_GAP = 15;
    /** Phrases kept per speaker. */
    private static final int PHRASES_KEPT = 8;
    /** Amplitude under which a frame counts as room tone. */
    private static final short QUIET = 600;

    /** Whisper gap range, in ticks. */
    private static final int WHISPER_MIN_GAP = 800, WHISPER_MAX_GAP = 1800;
    /** Whisper mix level. */
    private static final float WHISPER_VOLUME = 1.0f;

    /** player -> strangers to hallucinate, this tick. */
    private static final Map<UUID, Set<UUID>> STRANGERS = new ConcurrentHashMap<>();
    /** listener -> (speaker -> current hallucinated position). */
    private static final Map<UUID, Map<UUID, Spot>> SPOTS = new ConcurrentHashMap<>();
    /** Last known player positions (updated in the server tick). */
    private static final Map<UUID, Vec3> POSITIONS = new ConcurrentHashMap<>();

    /**
     * Keyed "speaker>listener" because Opus keeps state per stream and each listener gets its own
     * copy of a speaker's packet. One shared codec would be fed the same packet several times.
     */
    private static final Map<String, OpusDecoder> DECODERS = new ConcurrentHashMap<>();
    private static final Map<String, OpusEncoder> ENCODERS = new ConcurrentHashMap<>();
    /**
     * Keyed per speaker only, because a microphone packet arrives once per speaker, before it is
     * sent on to listeners.
     */
    private static final Map<UUID, OpusDecoder> MIC_DECODERS = new ConcurrentHashMap<>();
    /** Per speaker, the whisper buffer: closed phrases plus the one in progress. */
    private static final Map<UUID, Recording> RECORDINGS = new ConcurrentHashMap<>();
    /**
     * Maps each listener to the tick of their next whisper. The entry is removed while the
     * listener is outside the tangle.
     */
    private static final Map<UUID, Long> NEXT_WHISPER = new ConcurrentHashMap<>();

    private static final RandomSource RANDOM = RandomSource.createThreadSafe();

    @Nullable
    private static volatile VoicechatServerApi api;
    /**
     * Written every server tick and read from voice threads, so spot expiry is judged against the
     * last tick seen.
     */
    private static volatile long ticks;

    @Override
    public String getPluginId() {
        return "mindworks_dementia";
    }

    @Override
    public void initialize(VoicechatApi ignored) {
        ServerTickEvents.END_SERVER_TICK.register(MindworksVoice::tick);
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Until this event fires, api stays null, and whispers, echoes and "play" all do nothing.
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> api = event.getVoicechat());
        registration.registerEvent(EntitySoundPacketEvent.class, MindworksVoice::heard);
        registration.registerEvent(MicrophonePacketEvent.class, MindworksVoice::spoken);
    }

    // --- Tick: hallucination re-rolls and the whisper scheduler -----------

    private static void tick(MinecraftServer server) {
        ticks = server.getTickCount();
        // At 20 ticks per second this runs every half second, so whisper and echo timing lands on
        // multiples of 10 ticks.
        if (ticks % 10 != 0) return;  // 0.5 s is ample for position refresh

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer listener : players) {
            POSITIONS.put(listener.getUUID(), listener.getEyePosition());

            // A fresh concurrent set on each pass, because heard() reads it from voice threads. A
            // listener who is no longer critical, or now recognises someone, drops that voice
            // within 10 ticks.
            Set<UUID> strangers = ConcurrentHashMap.newKeySet();
            if (MindStates.of(listener).isCritical()) {
                for (ServerPlayer other : players) {
                    if (other != listener && !Recognitions.recognises(listener.getUUID(), other.getUUID())) {
                        strangers.add(other.getUUID());
                    }
                }
            }
            STRANGERS.put(listener.getUUID(), strangers);

            whisperTo(listener, players);

            echoTo(listener, players);
        }
        // Drops stranger sets, codecs and recordings of players who have left the server.
        List<UUID> online = players.stream().map(Entity::getUUID).toList();
        STRANGERS.keySet().retainAll(online);
        for (String pair : DECODERS.keySet()) {
            if (offline(pair, online)) {
                OpusDecoder gone = DECODERS.remove(pair);
                if (gone != null) gone.close();
            }
        }
        for (String pair : ENCODERS.keySet()) {
            if (offline(pair, online)) {
                OpusEncoder gone = ENCODERS.remove(pair);
                if (gone != null) gone.close();
            }
        }
        for (UUID speaker : MIC_DECODERS.keySet()) {
            if (!online.contains(speaker)) {
                OpusDecoder gone = MIC_DECODERS.remove(speaker);
                if (gone != null) gone.close();
            }
        }
        RECORDINGS.keySet().retainAll(online);
    }

    /** Whether either side of a "speaker>listener" key is no longer online. */
    private static boolean offline(String pair, List<UUID> online) {
        int cut = pair.indexOf('>');
        return !online.contains(UUID.fromString(pair.substring(0, cut)))
                || !online.contains(UUID.fromString(pair.substring(cut + 1)));
    }

    // --- Voice relocation --------------------------------------------------

    private static void heard(EntitySoundPacketEvent event) {
        VoicechatConnection receiver = event.getReceiverConnection();
        VoicechatConnection sender = event.getSenderConnection();
        if (receiver == null || sender == null) return;

        UUID listener = receiver.getPlayer().getUuid();
        UUID speaker = sender.getPlayer().getUuid();
        Set<UUID> strangers = STRANGERS.get(listener);
        Vec3 at = POSITIONS.get(listener);
        // Only a critical listener's strangers are rewritten; every other packet passes through
        // untouched. The listener position comes from the last 10-tick refresh.
        if (strangers == null || at == null || !strangers.contains(speaker)) return;

        String pair = speaker + ">" + listener;
        OpusDecoder decoder = DECODERS.computeIfAbsent(pair, key -> event.getVoicechat().createDecoder());
        OpusEncoder encoder = ENCODERS.computeIfAbsent(pair, key -> event.getVoicechat().createEncoder());
        // Decoding runs only for strangers, so a pair's codec state begins at its first rewritten
        // packet.
        short[] pcm = decoder.decode(event.getPacket().getOpusEncodedData());
        byte[] broken = encoder.encode(broken(pcm));

        Vec3 from = at.add(spot(listener, speaker));
        Position position = event.getVoicechat().createPosition(from.x, from.y, from.z);
        // The original packet is cancelled and a locational one sent in its place. The listener
        // hears the stranger only at the hallucinated spot, with the packet's original audible
        // distance.
        event.cancel();
        event.getVoicechat().sendLocationalSoundPacketTo(receiver,
                event.getPacket().locationalSoundPacketBuilder()
                        .position(position).distance(event.getPacket().getDistance())
                        .opusEncodedData(broken).build());
    }

    /** The stranger's hallucinated position relative to the player: a small
     *  offset vector, re-rolled every {@link #MOVE_EVERY} ticks. */
    private static Vec3 spot(UUID listener, UUID speaker) {
        Map<UUID, Spot> spots = SPOTS.computeIfAbsent(listener, key -> new ConcurrentHashMap<>());
        Spot spot = spots.get(speaker);
        // The check is strictly greater, so a spot lasts 61 ticks, about 3 s at 20 ticks per
        // second.
        if (spot == null || ticks > spot.until) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            // Horizontal distance is uniform in 4..10 blocks. The vertical offset is uniform in
            // -1..1, keeping the voice near ear height.
            double distance = SPOT_MIN + RANDOM.nextDouble() * (SPOT_MAX - SPOT_MIN);
            spot = new Spot(new Vec3(
                    Math.cos(angle) * distance,
                    RANDOM.nextDouble() * 2.0 - 1.0,
                    Math.sin(angle) * distance), ticks + MOVE_EVERY);
            spots.put(speaker, spot);
        }
        return spot.offset;
    }

    private record Spot(Vec3 offset, long until) {}

    /** Breaks one frame of talk: sporadic dropout (the whole frame silent),
     *  sporadic backwards playback, overdrive, bit-crushing and sample-hold,
     *  and a continuous ring modulation. */
    static short[] broken(short[] pcm) {
        short[] out = new short[pcm.length];

        // This returns the all-zero array, so 16% of frames are 20 ms of silence.
        if (RANDOM.nextFloat() < DROPOUT) return out;  // the whole frame drops out

        boolean back = RANDOM.nextFloat() < BACKWARDS;
        // 65536 / 24 ≈ 2730.7 per level, so samples snap to 24 steps across the 16-bit range.
        float step = (1 << 16) / (float) CRUSH_LEVELS;
        float held = 0;
        for (int i = 0; i < pcm.length; i++) {
            // Sample-hold decimation: every HOLD-th input sample, repeated
            if (i % HOLD == 0) {
                // When playing backwards the index is mirrored. The input is scaled by 2.2, so an
                // input of 15000 becomes 33000 and is clamped to 32767 before crushing.
                float in = pcm[back ? pcm.length - 1 - i : i] * DRIVE;
                // The held value changes only every 5th sample: 192 values per 960-sample frame,
                // an effective rate of about 9.6 kHz.
                held = Math.round(Math.max(-32767, Math.min(32767, in)) / step) * step;
            }
            // Continuous ring modulation: a tremolo that never saw the source,
            // its phase carried across frames
            double ring = 0.35 + 0.65 * Math.abs(Math.sin(2 * Math.PI * RING_HZ * (ringPhase + i) / 48000.0));
            // |sin| of a 43 Hz carrier peaks 86 times a second. The gain swings between 0.35 and
            // 1.0 and never reaches silence.
            out[i] = (short) Math.max(-32767, Math.min(32767, held * ring));
        }
        // Advanced by the frame length so the next frame continues the carrier where this one
        // ended.
        ringPhase += pcm.length;
        return out;
    }

    // --- Whisper recording -------------------------------------------------

    private static void spoken(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        if (sender == null) return;
        UUID speaker = sender.getPlayer().getUuid();

        // One decoder per speaker keeps Opus state continuous across that speaker's packets.
        OpusDecoder decoder = MIC_DECODERS.computeIfAbsent(speaker, key -> event.getVoicechat().createDecoder());
        short[] pcm = decoder.decode(event.getPacket().getOpusEncodedData());
        // flat() copies exactly FRAME samples from each stored frame, so frames of any other
        // length must not enter a recording.
        if (pcm.length != FRAME) return;  // defensive: only whole 20 ms frames

        Recording recording = RECORDINGS.computeIfAbsent(speaker, key -> new Recording());
        // Locked because microphone packets and the tick read and write the same recording from
        // different threads.
        synchronized (recording) {
            boolean loud = false;
            for (short s : pcm) {
                if (Math.abs(s) > QUIET) {
                    loud = true;
                    break;
                }
            }
            // Counts consecutive quiet frames; any sample with magnitude over 600 resets the
            // count.
            recording.quiet = loud ? 0 : recording.quiet + 1;
            // Frames past 150 are not stored; the close below fires at 150 anyway.
            if (recording.current.size() < PHRASE_MAX) recording.current.add(pcm);

            if (recording.quiet >= PHRASE_GAP || recording.current.size() >= PHRASE_MAX) {
                // A phrase closes: keep it only if it held a word-sized burst
                if (recording.current.size() - recording.quiet >= PHRASE_MIN) {
                    // Stored as a new list that is never modified afterwards, so readers may use
                    // it after leaving the lock. Beyond 8 phrases the oldest is dropped.
                    recording.phrases.addLast(new ArrayList<>(recording.current));
                    while (recording.phrases.size() > PHRASES_KEPT) recording.phrases.removeFirst();
                }
                recording.current.clear();
                // Reset on every close, including the 150-frame cap, so the next phrase counts
                // from zero.
                recording.quiet = 0;
            }
        }
    }

    // --- Whisper playback --------------------------------------------------

    private static void whisperTo(ServerPlayer listener, List<ServerPlayer> players) {
        VoicechatServerApi voicechat = api;
        if (voicechat == null || listener.level().dimension() != MindworksDementia.TANGLE) {
            // Because the schedule is removed, re-entering the tangle waits a fresh 800..1799
            // ticks instead of whispering at once.
            NEXT_WHISPER.remove(listener.getUUID());
            return;
        }
        // The first pass for a listener only sets the schedule; nothing is whispered then.
        long next = NEXT_WHISPER.computeIfAbsent(
                listener.getUUID(), key -> ticks + WHISPER_MIN_GAP + RANDOM.nextInt(WHISPER_MAX_GAP - WHISPER_MIN_GAP));
        if (ticks < next) return;
        // Rescheduled before the pool is checked, so an empty pool still costs a full gap.
        NEXT_WHISPER.put(listener.getUUID(),
                ticks + WHISPER_MIN_GAP + RANDOM.nextInt(WHISPER_MAX_GAP - WHISPER_MIN_GAP));

        // The pool is every phrase heard from anyone but the listener
        List<List<short[]>> heard = new ArrayList<>();
        for (ServerPlayer other : players) {
            // The listener's own phrases are excluded here, unlike in echoTo.
            Recording recording = other == listener ? null : RECORDINGS.get(other.getUUID());
            if (recording != null) {
                synchronized (recording) {
                    // Only references to closed phrase lists are copied; those lists never change
                    // after closing.
                    heard.addAll(recording.phrases);
                }
            }
        }
        if (heard.isEmpty()) return;  // the mind has nothing to revoice yet

        whisper(voicechat, listener, heard.get(RANDOM.nextInt(heard.size())));
    }

    /**
     * Speech near a fire bends into it: a recorded phrase, whispered and
     * echoed, answers from the fire near the player.
     */
    private static void echoTo(ServerPlayer listener, List<ServerPlayer> players) {
        VoicechatServerApi voicechat = api;
        // A missing api, or no fire within 10 blocks, means no echo.
        Vec3 fire = voicechat == null ? null : TangleQuest.fireNear(listener, FIRE_HEAR);
        if (fire == null) return;
        // A missing entry defaults to 0, so the first pass near a fire echoes at once if any
        // phrase exists.
        long next = NEXT_ECHO.getOrDefault(listener.getUUID(), 0L);
        if (ticks < next) return;
        // The next echo comes 240..499 ticks later, 12 to 25 s. It is set before the pool check,
        // so an empty pool also waits.
        NEXT_ECHO.put(listener.getUUID(), ticks + ECHO_MIN_GAP + RANDOM.nextInt(ECHO_MAX_GAP - ECHO_MIN_GAP));

        List<List<short[]>> heard = new ArrayList<>();
        for (ServerPlayer other : players) {
            // This pool includes the listener's own phrases.
            Recording recording = RECORDINGS.get(other.getUUID());
            if (recording != null) {
                synchronized (recording) {
                    heard.addAll(recording.phrases);
                }
            }
        }
        if (heard.isEmpty()) return;  // nothing heard yet: the fire answers nothing

        short[] phrase = Whisperer.whisper(flat(heard.get(RANDOM.nextInt(heard.size()))), RANDOM);
        // Three bounces off the walls: 240/500/800 ms behind, fading
        int length = phrase.length;
        // Tap offsets in samples at 48 kHz: 11520 = 240 ms, 24000 = 500 ms, 38400 = 800 ms.
        int[] taps = {0, 11520, 24000, 38400};
        float[] gains = {1.0f, 0.55f, 0.3f, 0.15f};
        // Length is the phrase plus the last tap, so the final echo plays out whole. A 1.2 s
        // phrase of 57600 samples gives 96000.
        short[] all = new short[length + taps[taps.length - 1]];
        for (int t = 0; t < taps.length; t++) {
            for (int i = 0; i < length; i++) {
                int at = taps[t] + i;
                // Overlapping taps can add up to (1.0 + 0.55 + 0.3 + 0.15) × 0.8 = 1.6 times the
                // phrase, hence the per-sample clamp.
                all[at] = (short) Math.max(-32767, Math.min(32767, all[at] + phrase[i] * gains[t] * ECHO_VOLUME));
            }
        }

        LocationalAudioChannel channel = voicechat.createLocationalAudioChannel(UUID.randomUUID(),
                voicechat.fromServerLevel(listener.serverLevel()),
                voicechat.createPosition(fire.x, fire.y + 0.5, fire.z));
        // With no channel nothing plays, and the schedule has already advanced.
        if (channel == null) return;
        channel.setDistance(20.0f);
        UUID who = listener.getUUID();
        // Only this listener hears it; other players near the fire do not.
        channel.setFilter(player -> player.getUuid().equals(who));
        voicechat.createAudioPlayer(channel, voicechat.createEncoder(), all).startPlaying();
    }

    private static void whisper(VoicechatServerApi voicechat, ServerPlayer listener, List<short[]> phrase) {
        // From just behind the listener's head; only the listener hears it
        Vec3 behind = listener.getEyePosition().add(listener.getLookAngle().scale(-1.2));
        LocationalAudioChannel channel = voicechat.createLocationalAudioChannel(UUID.randomUUID(),
                voicechat.fromServerLevel(listener.serverLevel()),
                voicechat.createPosition(behind.x, behind.y, behind.z));
        if (channel == null) return;
        channel.setDistance(6.0f);
        UUID who = listener.getUUID();
        channel.setFilter(player -> player.getUuid().equals(who));

        short[] all = Whisperer.whisper(flat(phrase), RANDOM);
        for (int i = 0; i < all.length; i++) all[i] = (short) (all[i] * WHISPER_VOLUME);
        voicechat.createAudioPlayer(channel, voicechat.createEncoder(), all).startPlaying();
    }

    private static short[] flat(List<short[]> phrase) {
        // Every stored frame holds exactly FRAME samples, so frame n fills n*960 .. n*960+959.
        short[] all = new short[phrase.size() * FRAME];
        for (int n = 0; n < phrase.size(); n++) {
            System.arraycopy(phrase.get(n), 0, all, n * FRAME, FRAME);
        }
        return all;
    }

    // --- Commands ------------------------------------------------------------

    public static void registerCommands() {
        CommandRegistrationCallback.EVENT.register(MindworksVoice::registerVoiceCommands);
    }

    private static void registerVoiceCommands(CommandDispatcher<CommandSourceStack> dispatcher,
                                              CommandBuildContext buildContext,
                                              Commands.CommandSelection selection) {
        dispatcher.register(Commands.literal("mindworks")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("voice")
                        .then(Commands.literal("record").executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            RECORDINGS.remove(player.getUUID());
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "recording cleared: speak a few phrases, then /mindworks voice play"), false);
                            return 1;
                        }))
                        .then(Commands.literal("play").executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            int phrases = playOwn(player);
                            ctx.getSource().sendSuccess(() -> Component.literal(phrases < 0
                                    ? "voice chat not ready" : phrases + " phrases kept"
                                    + (phrases > 0 ? ", whispering one behind you" : "")), false);
                            return phrases > 0 ? 1 : 0;
                        }))));
    }

    /** Whispers one of the player's own recorded phrases behind them. Returns
     *  the number of phrases kept, -1 if voice chat is not ready. */
    private static int playOwn(ServerPlayer player) {
        VoicechatServerApi voicechat = api;
        if (voicechat == null) return -1;
        Recording recording = RECORDINGS.get(player.getUUID());
        if (recording == null) return 0;
        List<List<short[]>> phrases;
        synchronized (recording) {
            // Snapshot taken under the lock so whisper() runs without holding it.
            phrases = new ArrayList<>(recording.phrases);
        }
        if (!phrases.isEmpty()) {
            whisper(voicechat, player, phrases.get(RANDOM.nextInt(phrases.size())));
        }
        return phrases.size();
    }

    /** What one speaker keeps: the phrases worth replaying, and the phrase in
     *  progress. Guarded by its own monitor. */
    private static final class Recording {
        /**
         * The phrase in progress: FRAME-sample frames, in order.
         */
        final List<short[]> current = new ArrayList<>();
        final Deque<List<short[]>> phrases = new ArrayDeque<>();
        /**
         * Consecutive quiet frames at the end of current.
         */
        int quiet;
    }
}
