/*
 * Records the local player's position, look, pose flags and held item on sampling ticks, plus
 * block breaks and recognised block uses, into deques keyed by dimension. Recording happens only
 * while the illness severity is above zero. Callbacks registered once by init drive everything:
 * joining a server loads the world's file, ticks sample and periodically save, and disconnecting
 * saves and then clears state. The writer thread only ever receives copies, never the live maps.
 * samples() and events() return copies for the current dimension.
 */
package dev.qualeza.mindworks.dementia.client.echo;

import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.WorldFiles;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Echo's memory: a local record of the player's body (a sample every
 * half-second) and of the blocks they opened or broke, kept per dimension in
 * the world folder, with a fixed cap, a single-thread writer, and an atomic
 * replace of the file.
 */
public final class EchoMemory {
    /** Sample period, in ticks. */
    public static final int SAMPLE_TICKS = 10;

    /**
     * Bit flags OR-ed into Sample.flags; all four fit in the single byte the file stores per
     * sample.
     */
    public static final int SNEAKING = 1;
    public static final int SWINGING = 2;
    public static final int FISHING = 4;
    public static final int MOVING = 8;

    public static final int BREAK = 0;
    public static final int INTERACT = 1;

    private static final Logger LOG = LoggerFactory.getLogger("mindworks/echo");
    /**
     * Written first in the file. A file holding any other value loads as empty memory and is
     * replaced by the next save that has data.
     */
    private static final int VERSION = 1;
    /**
     * At one sample per 10 ticks and 20 ticks per second, 28,800 samples hold four hours of
     * recorded play per dimension.
     */
    private static final int MAX_SAMPLES = 28_800;
    private static final int MAX_EVENTS = 4096;
    /**
     * 6000 counted ticks is five minutes at 20 ticks per second; being a multiple of SAMPLE_TICKS,
     * saves fall on sampling ticks.
     */
    private static final int SAVE_TICKS = 6000;

    /**
     * time is wall-clock milliseconds, yaw is the head rotation, and item is the numeric item id
     * from Item.getId.
     */
    public record Sample(long time, float x, float y, float z, float yaw, float pitch, int flags, int item) {
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }
    }

    /**
     * state is the numeric block-state id from Block.getId, which blockState() turns back into a
     * BlockState.
     */
    public record Event(long time, int type, BlockPos pos, int state) {
        public BlockState blockState() {
            return Block.stateById(state);
        }
    }

    /**
     * A single thread runs saves in submission order, so an older snapshot cannot land after a
     * newer one.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "mindworks-echo-writer"));

    private static final Map<String, Deque<Sample>> SAMPLES = new HashMap<>();
    private static final Map<String, Deque<Event>> EVENTS = new HashMap<>();
    /**
     * Set on join and nulled on disconnect; while it is null, nothing is recorded or saved.
     */
    private static Path file;
    /**
     * Advances only on ticks that pass the pause and recording checks, so paused time counts
     * toward neither sampling nor saving.
     */
    private static int ticks;

    private EchoMemory() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(EchoMemory::tick);

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> load(client));
        // save() must run before the clears because it snapshots the maps and captures the target
        // path.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            save();
            SAMPLES.clear();
            EVENTS.clear();
            file = null;
        });

        // The position is made immutable so the stored event cannot change if the caller reuses a
        // mutable position.
        ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> {
            if (recording()) {
                event(new Event(System.currentTimeMillis(), BREAK, pos.immutable(), Block.getId(state)));
            }
        });

        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level.isClientSide && recording()) {
                BlockState state = level.getBlockState(hit.getBlockPos());
                // Only blocks that EchoSounds gives a sound for are recorded; others pass through
                // untouched.
                if (EchoSounds.interaction(state) != null) {
                    event(new Event(System.currentTimeMillis(), INTERACT, hit.getBlockPos().immutable(), Block.getId(state)));
                    // Marks this interaction as the player's own.
                    EchoDirector.ownAction(hit.getBlockPos().immutable(), state);
                }
            }
            return InteractionResult.PASS;
        });
    }

    /**
     * Requires a known world file, a player, a level, and illness severity above zero.
     */
    private static boolean recording() {
        Minecraft client = Minecraft.getInstance();
        return file != null && client.player != null && client.level != null
                && ClientMindState.severity(MindworksDementia.ILLNESS_ID) > 0;
    }

    private static String dimension() {
        return Minecraft.getInstance().level.dimension().location().toString();
    }

    private static void tick(Minecraft client) {
        if (client.isPaused() || !recording()) {
            return;
        }

        // Example: samples are taken on counted ticks 10, 20, 30, and so on, one every half
        // second.
        if (++ticks % SAMPLE_TICKS == 0) {
            LocalPlayer player = client.player;
            // MOVING uses horizontal speed only, so a purely vertical fall never sets it. The
            // 0.001 threshold is squared speed, about 0.03 blocks per tick.
            int flags = (player.isCrouching() ? SNEAKING : 0)
                    | (player.swinging ? SWINGING : 0)
                    | (player.fishing != null ? FISHING : 0)
                    | (player.getDeltaMovement().horizontalDistanceSqr() > 0.001 ? MOVING : 0);
            Deque<Sample> samples = SAMPLES.computeIfAbsent(dimension(), key -> new ArrayDeque<>());
            samples.addLast(new Sample(System.currentTimeMillis(),
                    (float) player.getX(), (float) player.getY(), (float) player.getZ(),
                    player.getYHeadRot(), player.getXRot(), flags,
                    Item.getId(player.getMainHandItem().getItem())));
            // Trims from the front so the deque keeps only the newest MAX_SAMPLES samples; event()
            // trims its deque the same way.
            while (samples.size() > MAX_SAMPLES) {
                samples.removeFirst();
            }
        }

        if (ticks % SAVE_TICKS == 0) {
            save();
        }
    }

    private static void event(Event event) {
        Deque<Event> events = EVENTS.computeIfAbsent(dimension(), key -> new ArrayDeque<>());
        events.addLast(event);
        while (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
    }

    /** Samples recorded in the current dimension, oldest first. */
    public static List<Sample> samples() {
        // A copy, so callers can iterate while ticks keep appending; dimension() needs a loaded
        // level.
        Deque<Sample> samples = SAMPLES.get(dimension());
        return samples == null ? List.of() : new ArrayList<>(samples);
    }

    /** Open and break events recorded in the current dimension, oldest first. */
    public static List<Event> events() {
        Deque<Event> events = EVENTS.get(dimension());
        return events == null ? List.of() : new ArrayList<>(events);
    }

    private static void load(Minecraft client) {
        // Clearing first means a missing, outdated or unreadable file leaves empty memory rather
        // than the previous world's.
        SAMPLES.clear();
        EVENTS.clear();
        // Set even when no file exists yet, because recording() requires it.
        file = WorldFiles.of(client, "echoes", ".bin");
        if (!Files.exists(file)) {
            return;
        }

        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new GZIPInputStream(raw))) {
            if (in.readInt() != VERSION) {
                return;
            }
            int dimensions = in.readInt();
            for (int d = 0; d < dimensions; d++) {
                String dimension = in.readUTF();
                Deque<Sample> samples = new ArrayDeque<>();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // Field order must match write(); flags come back through a signed byte.
                    samples.add(new Sample(in.readLong(), in.readFloat(), in.readFloat(), in.readFloat(),
                            in.readFloat(), in.readFloat(), in.readByte(), in.readInt()));
                }
                Deque<Event> events = new ArrayDeque<>();
                count = in.readInt();
                for (int i = 0; i < count; i++) {
                    events.add(new Event(in.readLong(), in.readByte(), BlockPos.of(in.readLong()), in.readInt()));
                }
                // A dimension is stored only after all its records are read, so a read error keeps
                // the completed dimensions and drops the partial one.
                SAMPLES.put(dimension, samples);
                EVENTS.put(dimension, events);
            }
        } catch (IOException e) {
            LOG.warn("could not read {}: {}", file, e.toString());
        }
    }

    private static void save() {
        // With both maps empty nothing is written, so a session with no data never overwrites an
        // existing file.
        if (file == null || (SAMPLES.isEmpty() && EVENTS.isEmpty())) {
            return;
        }
        Path target = file;
        // The copies are made on the calling thread, so the writer works on a fixed snapshot.
        Map<String, List<Sample>> samples = new HashMap<>();
        SAMPLES.forEach((key, value) -> samples.put(key, new ArrayList<>(value)));
        Map<String, List<Event>> events = new HashMap<>();
        EVENTS.forEach((key, value) -> events.put(key, new ArrayList<>(value)));
        WRITER.execute(() -> write(target, samples, events));
    }

    private static void write(Path target, Map<String, List<Sample>> samples, Map<String, List<Event>> events) {
        // The data goes to a sibling temp file first, so a failed write leaves the previous file
        // intact.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (OutputStream raw = Files.newOutputStream(temp);
                 DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
                out.writeInt(VERSION);
                List<String> dimensions = new ArrayList<>(samples.keySet());
                // Event-only dimensions are appended after the sample keys so each name appears
                // once; a missing side is written as a zero count.
                events.keySet().stream().filter(key -> !samples.containsKey(key)).forEach(dimensions::add);
                out.writeInt(dimensions.size());
                for (String dimension : dimensions) {
                    out.writeUTF(dimension);
                    List<Sample> s = samples.getOrDefault(dimension, List.of());
                    out.writeInt(s.size());
                    // Each sample is 33 bytes before gzip: an 8-byte time, five floats, a flag
                    // byte and an int item id.
                    for (Sample sample : s) {
                        out.writeLong(sample.time());
                        out.writeFloat(sample.x());
                        out.writeFloat(sample.y());
                        out.writeFloat(sample.z());
                        out.writeFloat(sample.yaw());
                        out.writeFloat(sample.pitch());
                        out.writeByte(sample.flags());
                        out.writeInt(sample.item());
                    }
                    List<Event> e = events.getOrDefault(dimension, List.of());
                    out.writeInt(e.size());
                    // Each event is 21 bytes: time, type byte, position packed by BlockPos.asLong,
                    // and state id.
                    for (Event event : e) {
                        out.writeLong(event.time());
                        out.writeByte(event.type());
                        out.writeLong(event.pos().asLong());
                        out.writeInt(event.state());
                    }
                }
            }
            // The target is replaced in one step; if the move fails, the error is logged and the
            // old file stays.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOG.warn("could not write {}: {}", target, e.toString());
        }
    }
}
