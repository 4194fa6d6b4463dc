package dev.qualeza.mindworks.client.scene;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A captured client-side scene: an axis-aligned box of blocks around the player plus the camera
 * that sees it. Stored as gzipped NBT; the block cells are run-length encoded. "entities" keeps
 * the NBT of the captured creatures. The header also freezes fog, sky color and a copy of the
 * lightmap; "sky_angle" is optional, so scenes without it still load, and carries the sky state
 * together with the precipitation type of every (x,z) column.
 */
public final class Scene {
    /**
     * Scenes with a higher version are rejected when read; lower or missing versions (getInt gives
     * 0) still load.
     */
    private static final int VERSION = 3;
    /** Size limit for reading a scene from bytes. */
    private static final long MAX_BYTES = 16777216L;

    /**
     * Returned for every position outside the box. The Palette gives it id 0, so cells left at the
     * int default read as air.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** The camera the block box was sliced from. */
    final Vec3 camera;
    final float yaw;
    final float pitch;
    /** Field of view in degrees. */
    final float fov;

    /** World position of cell (0,0,0). */
    final BlockPos origin;
    final int sizeX;
    final int sizeY;
    final int sizeZ;
    /** The level's minimum build height. */
    final int bottomY;
    /** The level's build height. */
    final int height;

    /**
     * Not final: paletteId replaces the array when a new state arrives. Existing ids never move,
     * so stored cells stay valid.
     */
    BlockState[] palette;
    /** Per-cell palette ids, indexed (y * sizeZ + z) * sizeX + x. */
    final int[] cells;
    /** Baked per-cell light: block light in the low nibble, sky light shifted left 4. */
    final byte[] light;

    /** Per (x,z) column grass/foliage/water tints. */
    final int[] grass;
    final int[] foliage;
    final int[] water;

    /** The shader fog at capture. */
    final int fogColor;
    final float fogStart;
    final float fogEnd;

    /** Captured creature NBT. */
    final List<CompoundTag> entities;

    /** The level sky color at capture. */
    final int skyColor;

    /** The client lightmap copy. */
    final int[] lightmap;

    /** Sky state at capture: time of day, moon phase, star and rain brightness, and the
     *  precipitation type of every (x,z) column. A negative sky angle means none was captured. */
    float skyAngle = -1;
    int moonPhase;
    float stars;
    float rain;
    byte[] precipitation = new byte[0];

    Scene(Vec3 camera, float yaw, float pitch, float fov,
            BlockPos origin, int sizeX, int sizeY, int sizeZ, int bottomY, int height,
            BlockState[] palette, int[] cells, byte[] light, int[] grass, int[] foliage, int[] water,
            int fogColor, float fogStart, float fogEnd, List<CompoundTag> entities,
            int skyColor, int[] lightmap) {
        this.camera = camera;
        this.yaw = yaw;
        this.pitch = pitch;
        this.fov = fov;
        this.origin = origin;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.bottomY = bottomY;
        this.height = height;
        this.palette = palette;
        this.cells = cells;
        this.light = light;
        this.grass = grass;
        this.foliage = foliage;
        this.water = water;
        this.fogColor = fogColor;
        this.fogStart = fogStart;
        this.fogEnd = fogEnd;
        this.entities = entities;
        this.skyColor = skyColor;
        this.lightmap = lightmap;
    }

    /** The palette id for {@code state}, appending it to the palette if new. */
    int paletteId(BlockState state) {
        // States are compared by reference, not equals. A linear scan is fine for the small
        // palettes a box holds.
        for (int i = 0; i < palette.length; i++) {
            if (palette[i] == state) {
                return i;
            }
        }
        palette = Arrays.copyOf(palette, palette.length + 1);
        palette[palette.length - 1] = state;
        return palette.length - 1;
    }

    /**
     * Example: with sizeX = sizeZ = 97, cell (x=1, y=2, z=3) is (2*97+3)*97+1 = 19110.
     */
    int index(int x, int y, int z) {
        return (y * sizeZ + z) * sizeX + x;
    }

    /** The saved precipitation of a column, 1 when out of range or not captured. */
    int precipitation(int x, int z) {
        // The arguments are compared against origin, so they are world coordinates. idx is only
        // used once the range check has passed. A scene captured without sky data has an empty
        // array, so every column gives 1.
        int idx = (z - origin.getZ()) * sizeX + (x - origin.getX());
        return precipitation.length == sizeX * sizeZ
                && x >= origin.getX() && z >= origin.getZ()
                && x < origin.getX() + sizeX && z < origin.getZ() + sizeZ
                ? precipitation[idx] : 1;
    }

    /** The box side is always odd; this is its horizontal radius. */
    int radius() {
        // Example: sizeX 97 gives radius 48.
        return (sizeX - 1) / 2;
    }

    int indexOf(BlockPos pos) {
        int x = pos.getX() - origin.getX();
        int y = pos.getY() - origin.getY();
        int z = pos.getZ() - origin.getZ();
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) {
            return -1;
        }
        return index(x, y, z);
    }

    /** The captured state at {@code pos}, or air outside the box. */
    BlockState state(BlockPos pos) {
        int i = indexOf(pos);
        return i < 0 ? AIR : palette[cells[i]];
    }

    /** Baked light; outside the box the sky is full and blocks are dark. */
    int light(LightLayer type, BlockPos pos) {
        int i = indexOf(pos);
        if (i < 0) {
            return type == LightLayer.SKY ? 15 : 0;
        }
        // The byte is signed, so 0xF3 shifts to -1 and needs the mask to give sky 15; the low
        // nibble gives block 3.
        return type == LightLayer.SKY ? light[i] >> 4 & 0xF : light[i] & 0xF;
    }

    /** The captured tint of the (x,z) column under {@code pos}, clamped to the grid. */
    int column(int[] colors, BlockPos pos) {
        // Clamping gives positions beyond the box the tint of the nearest edge column instead of
        // failing.
        int x = Math.clamp(pos.getX() - origin.getX(), 0, sizeX - 1);
        int z = Math.clamp(pos.getZ() - origin.getZ(), 0, sizeZ - 1);
        return colors[z * sizeX + x];
    }

    byte[] bytes() throws IOException {
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("version", VERSION);
        nbt.putDouble("x", camera.x);
        nbt.putDouble("y", camera.y);
        nbt.putDouble("z", camera.z);
        nbt.putFloat("yaw", yaw);
        nbt.putFloat("pitch", pitch);
        nbt.putFloat("fov", fov);
        // The order x, y, z, sizeX, sizeY, sizeZ, bottomY, height is what read expects in
        // box[0..7].
        nbt.putIntArray("box", new int[] {origin.getX(), origin.getY(), origin.getZ(), sizeX, sizeY, sizeZ, bottomY, height});
        ListTag states = new ListTag();
        for (BlockState state : palette) {
            states.add(NbtUtils.writeBlockState(state));
        }
        nbt.put("palette", states);
        nbt.putIntArray("cells", runs(cells));
        nbt.putByteArray("light", light);
        nbt.putIntArray("grass", grass);
        nbt.putIntArray("foliage", foliage);
        nbt.putIntArray("water", water);
        nbt.putInt("fog_color", fogColor);
        nbt.putFloat("fog_start", fogStart);
        nbt.putFloat("fog_end", fogEnd);
        ListTag kept = new ListTag();
        kept.addAll(entities);
        nbt.put("entities", kept);
        nbt.putInt("sky_color", skyColor);
        nbt.putIntArray("lightmap", lightmap);
        // The sky fields are written together only when an angle was captured, matching the single
        // "sky_angle" test in read.
        if (skyAngle >= 0) {
            nbt.putFloat("sky_angle", skyAngle);
            nbt.putInt("moon_phase", moonPhase);
            nbt.putFloat("stars", stars);
            nbt.putFloat("rain", rain);
            nbt.putByteArray("precipitation", precipitation);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(nbt, out);
        return out.toByteArray();
    }

    static Scene read(Path file) throws IOException {
        return read(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
    }

    /** Reads a scene from bytes; a truncated or malformed scene surfaces as an IOException. */
    static Scene read(byte[] bytes) throws IOException {
        // Byte input is decoded under a MAX_BYTES (16 MiB) accounting cap.
        return read(NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_BYTES)));
    }

    private static Scene read(CompoundTag nbt) throws IOException {
        if (nbt.getInt("version") > VERSION) {
            throw new IOException("unknown scene version " + nbt.getInt("version"));
        }
        int[] box = nbt.getIntArray("box");
        // Negative sizes are refused here so the products below cannot come out negative.
        if (box.length < 8 || box[3] < 0 || box[4] < 0 || box[5] < 0) {
            throw new IOException("malformed scene box");
        }
        // The products are taken in long so large sizes cannot wrap. Example: 97*97 = 9409
        // columns, times 97 = 912673 cells.
        long columns = (long) box[3] * box[5];
        long size = columns * box[4];
        byte[] light = nbt.getByteArray("light");
        // A Java array length is at most Integer.MAX_VALUE, so passing this check also makes the
        // (int) size cast below exact.
        if (light.length != size) {
            throw new IOException("scene light does not match its box");
        }
        int[] grass = nbt.getIntArray("grass");
        int[] foliage = nbt.getIntArray("foliage");
        int[] water = nbt.getIntArray("water");
        if (grass.length != columns || foliage.length != columns || water.length != columns) {
            throw new IOException("scene tints do not match its box");
        }
        ListTag states = nbt.getList("palette", Tag.TAG_COMPOUND);
        BlockState[] palette = new BlockState[states.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), states.getCompound(i));
        }
        List<CompoundTag> entities = new ArrayList<>();
        ListTag kept = nbt.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < kept.size(); i++) {
            entities.add(kept.getCompound(i));
        }
        // Cells not covered by the runs stay 0 and must still pass the palette check. With an
        // empty palette, any non-empty box is rejected.
        int[] cells = unruns(nbt.getIntArray("cells"), (int) size);
        for (int id : cells) {
            if (id < 0 || id >= palette.length) {
                throw new IOException("scene cell outside the palette");
            }
        }
        // A missing "sky_color" becomes -1 and a missing "lightmap" an empty array.
        Scene scene = new Scene(
                new Vec3(nbt.getDouble("x"), nbt.getDouble("y"), nbt.getDouble("z")),
                nbt.getFloat("yaw"), nbt.getFloat("pitch"), nbt.getFloat("fov"),
                new BlockPos(box[0], box[1], box[2]), box[3], box[4], box[5], box[6], box[7],
                palette, cells, light,
                grass, foliage, water,
                nbt.getInt("fog_color"), nbt.getFloat("fog_start"), nbt.getFloat("fog_end"),
                entities,
                nbt.contains("sky_color") ? nbt.getInt("sky_color") : -1,
                nbt.getIntArray("lightmap"));
        // Older scenes keep skyAngle -1 and an empty precipitation array, which the precipitation
        // lookup treats as not captured.
        if (nbt.contains("sky_angle")) {
            scene.skyAngle = nbt.getFloat("sky_angle");
            scene.moonPhase = nbt.getInt("moon_phase");
            scene.stars = nbt.getFloat("stars");
            scene.rain = nbt.getFloat("rain");
            scene.precipitation = nbt.getByteArray("precipitation");
        }
        return scene;
    }

    /** Run-length encoding as flat [count, value] pairs. */
    private static int[] runs(int[] values) {
        IntArrayList out = new IntArrayList();
        // Example: [0,0,0,5,5] becomes [3,0,2,5]; an empty input gives an empty array.
        for (int i = 0; i < values.length; ) {
            int j = i;
            while (j < values.length && values[j] == values[i]) {
                j++;
            }
            out.add(j - i);
            out.add(values[i]);
            i = j;
        }
        return out.toIntArray();
    }

    private static int[] unruns(int[] runs, int size) throws IOException {
        int[] values = new int[size];
        int at = 0;
        // A trailing unpaired element is ignored.
        for (int r = 0; r + 1 < runs.length; r += 2) {
            // at never exceeds size, so size - at cannot overflow. A count over the remaining room
            // or below zero is refused before any write.
            if (runs[r] < 0 || runs[r] > size - at) {
                throw new IOException("scene cells overflow");
            }
            Arrays.fill(values, at, at + runs[r], runs[r + 1]);
            at += runs[r];
        }
        return values;
    }

    /**
     * Interns block states into a dense palette; air always gets id 0.
     */
    static final class Palette {
        private final Map<BlockState, Integer> ids = new HashMap<>();
        private final List<BlockState> states = new ArrayList<>();

        Palette() {
            // Must run first so air takes id 0, the value of every unset cell.
            id(AIR);
        }

        int id(BlockState state) {
            // Ids are handed out in insertion order, so each id equals the state's index in the
            // list.
            return ids.computeIfAbsent(state, s -> {
                states.add(s);
                return states.size() - 1;
            });
        }

        /** Assigned ids are positions in this array. */
        BlockState[] toArray() {
            return states.toArray(BlockState[]::new);
        }
    }
}
