package dev.qualeza.mindworks.dementia.tangle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Places a captured template as a per-cell variant — rotated, mirrored, lifted, flipped,
 * decayed or with wood/colour families swapped — and maps world positions back to the
 * template cells they came from.
 */
public final class HouseBuilder {
    public static final int GROUND = 63;

    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE; // update clients, skip neighbour shape updates
    private static final BlockPos PIVOT = new BlockPos(HouseTemplate.RADIUS, 0, HouseTemplate.RADIUS);

    /**
     * How one grid cell's copy of the house is placed. TRUE is the unchanged origin house.
     *
     * @param lift whole-house Y offset. 0 = ground, +n = sky pad n above ground, -n = buried.
     * @param stacked a second copy placed higher up.
     * @param decay fraction of blocks to drop at random.
     * @param swaps wood and colour family replacements.
     */
    public record Variant(boolean empty, Rotation rotation, Mirror mirror, int lift,
                          boolean upsideDown, boolean stacked, float decay,
                          Map<String, String> swaps, long seed) {
        public static final Variant TRUE = new Variant(false, Rotation.NONE, Mirror.NONE, 0,
                false, false, 0f, Map.of(), 0L);

        public static Variant forCell(long regionSeed, int cx, int cz) {
            if (cx == 0 && cz == 0) return TRUE; // the origin blueprint never moves or decays
            // Precedence makes this regionSeed ^ (cx * a + cz * b). The same region and cell
            // always give the same variant.
            long seed = regionSeed ^ cx * 341873128712L + cz * 132897987541L;
            RandomSource r = RandomSource.create(seed);
            Rotation rotation = Rotation.values()[r.nextInt(4)];
            // A FRONT_BACK mirror comes up one cell in four.
            Mirror mirror = r.nextInt(4) == 0 ? Mirror.FRONT_BACK : Mirror.NONE;
            // One roll picks the shape: empty at .95 and up, stacked in [.87, .95), upside-down in
            // [.75, .87). Stacked, empty and sunken cells keep a lift of 0 or less.
            float roll = r.nextFloat();
            boolean empty = roll >= .95f;
            boolean stacked = roll >= .87f && roll < .95f;
            boolean upsideDown = roll >= .75f && roll < .87f;
            // Sunken lifts are -2 to -6, sky pads 6 to 24, and upside-down houses 10 to 30.
            int lift = roll < .45f ? 0                            // on the ground
                    : roll < .60f ? -2 - r.nextInt(5)             // sunken in the ground
                    : roll < .75f ? 6 + r.nextInt(19)             // levitating sky pad
                    : upsideDown ? 10 + r.nextInt(21) : 0;        // roof-down house up high
            float decay = r.nextFloat() < .3f ? .05f + r.nextFloat() * .2f : 0f; // 5-25% gone
            Map<String, String> swaps = new HashMap<>();
            if (r.nextFloat() < .35f) {
                shuffle(WOODS, swaps, r);
                shuffle(COLORS, swaps, r);
            }
            return new Variant(empty, rotation, mirror, lift, upsideDown, stacked, decay, swaps, seed);
        }

        /**
         * Only ground or sunken, upright, non-empty copies count as solid.
         */
        public boolean solid() {
            return !empty && lift <= 0 && !upsideDown;
        }
    }

    private static final List<String> WOODS = List.of("dark_oak", "mangrove", "jungle", "acacia",
            "spruce", "birch", "cherry", "crimson", "warped", "oak");
    private static final List<String> COLORS = List.of("light_blue", "light_gray", "magenta", "orange",
            "yellow", "lime", "pink", "gray", "cyan", "purple", "blue", "brown", "green",
            "red", "black", "white");

    /**
     * Fisher–Yates shuffle, so the result is a permutation. Each name maps to exactly one name,
     * possibly itself, and no two names map to the same target.
     */
    private static void shuffle(List<String> names, Map<String, String> out, RandomSource r) {
        List<String> perm = new ArrayList<>(names);
        for (int i = perm.size() - 1; i > 0; i--) {
            int j = r.nextInt(i + 1);
            perm.set(j, perm.set(i, perm.get(j))); // swap elements i and j
        }
        for (int i = 0; i < names.size(); i++) out.put(names.get(i), perm.get(i));
    }

    /** Called for each world block a placement writes. */
    public interface Sink {
        void put(BlockPos pos, BlockState state, int templateY, int copyLift);
    }

    private HouseBuilder() {
    }

    public static void build(ServerLevel world, HouseTemplate template, BlockPos corner, Variant v) {
        forEachBlock(template, corner, v, (pos, state, ty, lift) ->
                world.setBlock(pos, state, FLAGS));
    }

    /**
     * Every world block this house would write, in placement order (lower copy first).
     * Ground rows of floating copies, decayed cells, air (except above the ground rows of a
     * buried copy) and, for floating copies, falling blocks and blocks that would stand on
     * the ground rows are skipped. The walk is deterministic for a variant, so re-running it
     * reproduces the placed cells.
     */
    public static void forEachBlock(HouseTemplate template, BlockPos corner, Variant v, Sink sink) {
        if (v.empty()) return;
        for (int lift : lifts(v)) {
            // Each cell that reaches the decay check draws exactly once. Adding, removing or
            // reordering the checks before it changes which cells decay.
            RandomSource decay = RandomSource.create(v.seed() + lift); // seeded, so decay repeats exactly
            // The cache is reset per copy, so it only ever holds results for this variant's swaps.
            Map<Block, Block> cache = new HashMap<>(); // swap() result per source block
            boolean inAir = v.upsideDown() || lift > 0; // the copy has nothing to rest on
            for (int y = 0; y < HouseTemplate.HEIGHT; y++)
                for (int z = 0; z < HouseTemplate.SIZE; z++)
                    for (int x = 0; x < HouseTemplate.SIZE; x++) {
                        BlockState state = template.get(x, y, z);
                        boolean ground = y < HouseTemplate.FLOOR; // the dirt rows under the floor
                        if (inAir && ground) continue;            // a floating copy leaves its ground behind
                        if (v.decay() > 0 && decay.nextFloat() < v.decay()) continue;
                        if (state.isAir() && (lift >= 0 || ground)) continue; // only a buried copy writes its air
                        if (inAir && state.getBlock() instanceof FallingBlock) continue; // nothing to hold it up
                        if (inAir && resting(template, x, y, z, state)) continue;
                        // The state is mirrored before it is rotated, the same order place()
                        // applies to positions.
                        state = swap(state, v.swaps(), cache).mirror(v.mirror()).rotate(v.rotation());
                        if (v.upsideDown()) state = state.mirror(Mirror.LEFT_RIGHT);
                        sink.put(place(corner, v, lift, x, y, z), state, y, lift);
                    }
        }
    }

    /** A non-full, non-door block standing directly on the ground rows. */
    private static boolean resting(HouseTemplate t, int x, int y, int z, BlockState s) {
        if (s.getBlock() instanceof DoorBlock || s.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))
            return false;
        // An upper plant half is judged by the lower half below it.
        boolean upper = s.getBlock() instanceof DoublePlantBlock
                && s.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER;
        int fy = upper ? y - 1 : y;
        return fy - 1 < HouseTemplate.FLOOR;
    }

    /**
     * The world cell one template block occupies in the copy at the given lift, after
     * flipping, mirroring and rotating around the pivot.
     */
    public static BlockPos place(BlockPos corner, Variant v, int lift, int x, int y, int z) {
        // Upside-down copies reverse the rows, so template row 0 lands at the top.
        int ty = v.upsideDown() ? HouseTemplate.HEIGHT - 1 - y : y;
        int mx = v.mirror() == Mirror.FRONT_BACK ? HouseTemplate.SIZE - 1 - x : x;
        // Mirroring is done by hand on x above, and transform only rotates, around the template's
        // centre column.
        BlockPos t = StructureTemplate.transform(new BlockPos(mx, 0, z), Mirror.NONE, v.rotation(), PIVOT);
        // Template row FLOOR lands at GROUND + lift. For example, y = 3 at lift 0 gives 63, and an
        // upside-down y = 0 gives 60 + 14 = 74.
        return corner.offset(t.getX(), GROUND - HouseTemplate.FLOOR + lift + ty, t.getZ());
    }

    /** The copies a variant places, in placement order: this one, then the stacked replica. */
    public static int[] lifts(Variant v) {
        // Stacked variants always have lift 0, so the lower copy spans 60..74. The replica's rows
        // from FLOOR up (its ground rows are skipped) start at 75, just above it.
        return v.stacked() ? new int[] {v.lift(), 12} : new int[] {v.lift()};
    }

    /**
     * Which placed cell holds this world position — the inverse of {@link #place} for
     * every transform (mirror, flip, rotation, lift, stacking): {@code {x, y, z, lift}},
     * or null when nothing placed was there.
     */
    public static int @Nullable [] unplace(BlockPos corner, Variant v, BlockPos world) {
        // This is a brute-force search over 17×17×15 cells per copy. It matches by position only
        // and returns the first hit, lower copy first.
        for (int lift : lifts(v))
            for (int y = 0; y < HouseTemplate.HEIGHT; y++)
                for (int z = 0; z < HouseTemplate.SIZE; z++)
                    for (int x = 0; x < HouseTemplate.SIZE; x++)
                        if (place(corner, v, lift, x, y, z).equals(world))
                            return new int[] {x, y, z, lift};
        return null;
    }

    /** World position of the bed in an untransformed copy at ground level. */
    public static BlockPos trueBed(HouseTemplate t, BlockPos corner) {
        // Valid only for the TRUE variant, with no flip, mirror, rotation or lift. The bed row
        // FLOOR + 1 maps to y = 64.
        return corner.offset(t.bed().getX(), GROUND - HouseTemplate.FLOOR + t.bed().getY(), t.bed().getZ());
    }

    // Renames a block's wood or colour family per the swap map, keeping its properties;
    // a renamed block that doesn't exist leaves the block unchanged. Results are cached
    // per source block. With an empty map every block passes through unchanged.
    private static BlockState swap(BlockState s, Map<String, String> swaps, Map<Block, Block> cache) {
        if (swaps.isEmpty()) return s;
        Block r = cache.computeIfAbsent(s.getBlock(), b -> {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b); // "oak_stairs", "stripped_oak_log", …
            String path = id.getPath();
            // The "stripped_" prefix is set aside so that "stripped_oak_log" can be matched on
            // "oak_".
            String pfx = path.startsWith("stripped_") ? "stripped_" : "";
            String rest = path.substring(pfx.length());
            // Woods are tried before colours, and the first matching key wins. A block renames at
            // most one family.
            for (List<String> keys : List.of(WOODS, COLORS))
                for (String key : keys)
                    if (swaps.containsKey(key) && rest.startsWith(key + "_")) {
                        ResourceLocation to = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                                pfx + swaps.get(key) + rest.substring(key.length()));
                        return BuiltInRegistries.BLOCK.containsKey(to) ? BuiltInRegistries.BLOCK.get(to) : b;
                    }
            return b;
        });
        // Properties are only copied when the block really changed. This keeps the original state
        // instance otherwise.
        return r == s.getBlock() ? s : r.withPropertiesOf(s);
    }
}
