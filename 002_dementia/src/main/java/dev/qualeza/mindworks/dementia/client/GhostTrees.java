package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.client.shadow.GhostBlocks;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.client.shadow.WoodPalette;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.net.GhostTreeAskPayload;
import dev.qualeza.mindworks.dementia.net.GhostTreePayload;

import java.util.ArrayList;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Forest hallucinations. Two flavours, both out of the player's view:
 * <ul>
 *   <li><b>plant</b> — a tree that isn't there. Preferably the one the biome would grow, asked of the
 *       server ({@link GhostTreeAskPayload}); without an answer it is grown by hand, in the wood of
 *       the biome or the surrounding trees, shaped per species.</li>
 *   <li><b>hide</b> — a real tree nearby, quietly removed for a while.</li>
 * </ul>
 */
public final class GhostTrees {
    private static final float FROM = 0.4f;
    private static final int MIN_DISTANCE = 12;
    private static final int MAX_DISTANCE = 24;
    /**
     * Cosine of 70° (about 0.34): any direction within 70° either side of the horizontal gaze is
     * rejected, leaving a 140° blind cone ahead.
     */
    private static final double HIDDEN_DOT = Math.cos(Math.toRadians(70));
    private static final int MAX_HIDDEN_BLOCKS = 80;
    /**
     * At 20 ticks a second: 1800 ticks.
     */
    private static int cooldown = 20 * 90; // ninety seconds before the first one
    private static final int DEBUG_SPEED = dev.qualeza.mindworks.client.DebugHud.SPEED;
    private static BlockPos pending; // a planting in flight: we asked the server, it owes us an answer
    private static int pendingLifetime;
    private static int pendingWait;
    private static final int ASK_WAIT = 40; // ticks; past it the tree is grown by hand

    private GhostTrees() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(GhostTreePayload.ID,
                (payload, context) -> received(payload));
        TestTriggers.register("ghost_tree", client -> {
            if (client.player != null && client.level != null) plant(client.level, client.player, client.level.getRandom(), 1200);
        });
    }

    public static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        ClientLevel world = client.level;
        // a planting the server hasn't answered for: by hand after all
        if (pending != null && world != null && --pendingWait <= 0) {
            byHand(world, pending, world.getRandom(), pendingLifetime);
            pending = null;
        }
        // only past the severity threshold
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        if (player == null || world == null || client.isPaused() || severity < FROM) return;
        if (--cooldown > 0) return;
        RandomSource random = world.getRandom();
        int speed = DEBUG_SPEED * (ClientMindState.isCritical() ? 2 : 1);
        // (120..299) s × 20 × (1.3 − severity), truncated, then divided by speed. For example, at
        // severity 0.8 with a roll of 60, 180 × 20 × 0.5 gives 1800 ticks, or 900 when critical.
        cooldown = (int) ((120 + random.nextInt(180)) * 20 * (1.3f - severity)) / speed;
        // 1200..2380 ticks.
        int lifetime = (60 + random.nextInt(60)) * 20; // a minute to two
        boolean done = random.nextBoolean()
                ? plant(world, player, random, lifetime)
                : hide(world, player, random, lifetime);
        // 20 s at speed 1.
        if (!done) cooldown = 400 / speed; // nothing suitable found: try again soon
    }

    /** A column off the player's gaze: close enough to walk to, far enough not to watch. */
    private static BlockPos outOfView(LocalPlayer player, RandomSource random) {
        // Flattened to the horizontal. Looking straight up or down leaves a near-zero vector whose
        // normal is zero, so the dot test below passes every direction.
        Vec3 look = player.getViewVector(1).multiply(1, 0, 1).normalize();
        double angle = random.nextDouble() * Math.PI * 2;
        // Uniform in [12, 24) blocks.
        double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
        Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        // Null means this attempt is spent; the callers roll another direction.
        if (look.dot(dir) > HIDDEN_DOT) return null; // if they're looking that way, they'd see it pop in
        return BlockPos.containing(player.getX() + dir.x * distance, player.getY(), player.getZ() + dir.z * distance);
    }

    /**
     * Grows a ghost tree on the first fit spot out of view: asks the server for the biome's tree if
     * it can, otherwise grows one by hand.
     */
    private static boolean plant(ClientLevel world, LocalPlayer player, RandomSource random, int lifetime) {
        for (int attempt = 0; attempt < 12; attempt++) {
            BlockPos column = outOfView(player, random);
            if (column == null) continue;
            int y = ShadowDirector.standingY(column.getX(), column.getZ(), column.getY());
            // MIN_VALUE marks a column with no standing spot.
            if (y == Integer.MIN_VALUE) continue;
            BlockPos base = new BlockPos(column.getX(), y, column.getZ());
            if (!world.getBlockState(base.below()).is(BlockTags.DIRT)) continue; // trees stand on dirt
            if (!clear(world, base, 6)) continue; // no room for a crown
            if (ClientPlayNetworking.canSend(GhostTreeAskPayload.ID)) {
                // Only one planting can be in flight. A newer ask overwrites this one, and the
                // older answer no longer matches in received().
                pending = base; // the tree the terrain would grow: ours once the server answers, ours
                pendingLifetime = lifetime; // to hand-grow after no answer at all
                pendingWait = ASK_WAIT;
                ClientPlayNetworking.send(new GhostTreeAskPayload(base));
            } else {
                byHand(world, base, random, lifetime); // the server can't be asked: guess from the terrain
            }
            // Counts as done once asked, although the blocks arrive later or by hand.
            return true;
        }
        return false;
    }

    private static void received(GhostTreePayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Answers for any base but the current pending one are ignored, including answers arriving
        // after the hand-grown fallback.
        if (client.level == null || !payload.base().equals(pending)) return;
        pending = null;
        // An empty answer means the server had no tree for that spot.
        if (payload.positions().isEmpty()) {
            byHand(client.level, payload.base(), client.level.getRandom(), pendingLifetime);
            return;
        }
        // No log or leaves are given, so only put() with explicit states may be used on this
        // Planting.
        var tree = new Planting(client.level, null, null, pendingLifetime);
        // Positions and states are parallel lists and must be the same length.
        for (int i = 0; i < payload.positions().size(); i++) {
            BlockState state = Block.stateById(payload.states().get(i));
            // Same as leavesFor(): persistent leaves are kept from decaying.
            if (state.hasProperty(LeavesBlock.PERSISTENT)) state = state.setValue(LeavesBlock.PERSISTENT, true);
            tree.put(BlockPos.of(payload.positions().get(i)), state);
        }
        DebugHud.event("ghost tree: biome's tree, " + tree.placed + " blocks");
    }

    /** No answer from the server: read the terrain, guess the tree, grow it ourselves. */
    private static void byHand(ClientLevel world, BlockPos base, RandomSource random, int lifetime) {
        WoodPalette wood = woodFor(world, base);
        // For example, "spruce_log" becomes "spruce" and "dark_oak_log" becomes "dark_oak". Ids
        // with other prefixes fall through to the default shape.
        String kind = BuiltInRegistries.BLOCK.getKey(wood.log().getBlock()).getPath()
                .replaceAll("_(log|stem)$", "");
        // Spruce and jungle grow 6–8 blocks, birch 5–6, everything else 4–6.
        int height = switch (kind) {
            case "spruce", "jungle" -> 6 + random.nextInt(3);
            case "birch" -> 5 + random.nextInt(2);
            default -> 4 + random.nextInt(3);
        };
        var tree = new Planting(world, wood.log(), leavesFor(wood.log()), lifetime);
        switch (kind) {
            case "spruce" -> spruce(tree, base, height, random);
            case "acacia" -> acacia(tree, base, height, random);
            case "dark_oak" -> {
                if (wide(world, base)) darkOak(tree, base, height, random);
                else blob(tree, base, height, random); // no room for the 2x2 trunk
            }
            default -> blob(tree, base, height, random); // oak, birch and the rest
        }
        DebugHud.event("ghost tree: by hand, " + tree.placed + " blocks");
    }

    private static WoodPalette woodFor(ClientLevel world, BlockPos base) {
        WoodPalette biome = WoodPalette.fromBiome(world, base);
        // oak from the biome says little; look at the trees around instead
        return biome.log().is(Blocks.OAK_LOG) ? WoodPalette.detect(world, base) : biome;
    }

    /** Round crown on a straight trunk. */
    private static void blob(Planting tree, BlockPos base, int height, RandomSource random) {
        tree.trunk(base, height);
        // Four leaf layers: two of radius 2 beside the top two logs, then two of radius 1 above.
        // At height 5, logs fill y0–4 and leaves y3–6.
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int r = dy >= height ? 1 : 2;
            // Radius-1 corners are always dropped; radius-2 corners are dropped half the time.
            tree.layer(base.above(dy), r, dy < height, corner -> corner && (r == 1 || random.nextBoolean()));
        }
    }

    /** Alternating wide and narrow layers up the trunk, tipped with two leaves. */
    private static void spruce(Planting tree, BlockPos base, int height, RandomSource random) {
        tree.trunk(base, height);
        for (int dy = 2; dy < height; dy++) {
            // Radius 2 where the distance to the top is odd, and radius 1 in the top three layers.
            // At height 7, layers y2–6 get radii 2,1,2,1,1, then single leaves at y7 and y8.
            int r = dy < height - 2 && (height - dy) % 2 != 0 ? 2 : 1;
            tree.layer(base.above(dy), r, true, corner -> corner);
        }
        tree.leaf(base.above(height));
        tree.leaf(base.above(height + 1));
    }

    /** A trunk leaning over its top three blocks under a flat two-layer canopy. */
    private static void acacia(Planting tree, BlockPos base, int height, RandomSource random) {
        Direction lean = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        BlockPos top = base;
        for (int i = 0; i < height; i++) {
            tree.log(top);
            // Each of the last three steps also moves sideways. At height 5, the logs at y3 and y4
            // sit 1 and 2 blocks over, and the canopy centres 3 over at y5.
            top = i >= height - 3 ? top.above().relative(lean) : top.above();
        }
        // The canopy sits on no log, so its centre is filled.
        tree.layer(top, 2, false, corner -> corner);
        tree.layer(top.above(), 1, false, corner -> corner);
    }

    /** A 2x2 trunk under a broad, ragged crown. */
    private static void darkOak(Planting tree, BlockPos base, int height, RandomSource random) {
        for (int dx = 0; dx <= 1; dx++)
            for (int dz = 0; dz <= 1; dz++)
                tree.trunk(base.offset(dx, 0, dz), height);
        // The crown centres on the far corner of the 2x2 trunk, not its middle.
        BlockPos center = base.offset(1, 0, 1);
        for (int dy = height - 1; dy <= height + 1; dy++) {
            int r = dy == height + 1 ? 2 : 3;
            tree.layer(center.above(dy), r, false, corner -> corner || random.nextInt(6) == 0);
        }
    }

    /** Four open spots on dirt for the 2x2 trunk, or no dark oak. */
    private static boolean wide(ClientLevel world, BlockPos base) {
        // Checks base, +x, +z and +x+z.
        for (BlockPos p : BlockPos.betweenClosed(base, base.offset(1, 0, 1)))
            if (!world.getBlockState(p.below()).is(BlockTags.DIRT) || !isOpenGround(world, p)) return false;
        return true;
    }

    /** Open ground at the base and air above it for the trunk and crown. */
    private static boolean clear(ClientLevel world, BlockPos base, int height) {
        if (!isOpenGround(world, base)) return false;
        for (int dy = 1; dy < height; dy++)
            if (!world.getBlockState(base.above(dy)).isAir()) return false;
        return true;
    }

    /** Air or ground cover. */
    private static boolean isOpenGround(ClientLevel world, BlockPos pos) {
        return world.getBlockState(pos).isAir() || isCover(world.getBlockState(pos));
    }

    /** Ground cover a sapling simply grows through rather than under. */
    private static boolean isCover(BlockState state) {
        return state.getBlock() instanceof SnowLayerBlock || state.is(BlockTags.WOOL_CARPETS) || state.is(Blocks.MOSS_CARPET);
    }

    // --- hiding a real tree ---

    private static boolean hide(ClientLevel world, LocalPlayer player, RandomSource random, int lifetime) {
        for (int attempt = 0; attempt < 40; attempt++) {
            BlockPos column = outOfView(player, random);
            if (column == null) continue;
            // The heightmap gives the first free y, so −1 is the topmost blocking block; leaves
            // count.
            int top = world.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ()) - 1;
            BlockPos pos = new BlockPos(column.getX(), top, column.getZ());
            if (!world.getBlockState(pos).is(BlockTags.LEAVES) && !world.getBlockState(pos).is(BlockTags.LOGS)) continue;
            // find its foot: a log standing on dirt below the top
            BlockPos trunk = null;
            // Searches a 5x5 area up to 8 below the top and takes the first log standing on dirt.
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-2, -8, -2), pos.offset(2, 0, 2)))
                if (world.getBlockState(p).is(BlockTags.LOGS) && world.getBlockState(p.below()).is(BlockTags.DIRT)) {
                    // betweenClosed reuses one mutable position, so every kept position must be
                    // copied.
                    trunk = p.immutable();
                    break;
                }
            if (trunk == null) continue;
            var blocks = new ArrayList<BlockPos>();
            // A 7x7x11 box of 539 positions around the foot.
            for (BlockPos p : BlockPos.betweenClosed(trunk.offset(-3, 0, -3), trunk.offset(3, 10, 3))) {
                BlockState state = world.getBlockState(p);
                if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) blocks.add(p.immutable());
            }
            if (blocks.size() > MAX_HIDDEN_BLOCKS) continue; // too big to be a single tree
            var group = new Object(); // one group for the whole tree
            int hidden = 0;
            // Returns true even if no block was accepted.
            for (BlockPos p : blocks) hidden += GhostBlocks.hideQuietly(world, p, lifetime, group) ? 1 : 0;
            DebugHud.event("ghost tree: hid " + hidden + " blocks");
            return true;
        }
        return false;
    }

    // --- blocks ---

    /** Places a ghost tree's blocks and counts how many took. */
    private static final class Planting {
        private final ClientLevel world;
        private final BlockState log;
        private final BlockState leaves;
        private final int lifetime;
        private int placed;

        Planting(ClientLevel world, BlockState log, BlockState leaves, int lifetime) {
            this.world = world;
            this.log = log;
            this.leaves = leaves;
            this.lifetime = lifetime;
        }

        void trunk(BlockPos base, int height) {
            for (int i = 0; i < height; i++) log(base.above(i));
        }

        void log(BlockPos pos) {
            put(pos, log);
        }

        void put(BlockPos pos, BlockState state) {
            // carpets and snow are replaced rather than placed over
            boolean ok = isCover(world.getBlockState(pos)) && !GhostBlocks.isGhost(pos)
                    ? GhostBlocks.replaceQuietly(world, pos, state, lifetime, this, 5.0)
                    : GhostBlocks.placeQuietly(world, pos, state, lifetime, this);
            placed += ok ? 1 : 0;
        }

        void leaf(BlockPos pos) {
            // Leaves are always placed, never replacing cover.
            placed += GhostBlocks.placeQuietly(world, pos, leaves, lifetime, this) ? 1 : 0;
        }

        /** Square leaf layer of radius r; skipCorner, told whether a spot is a corner, may skip it; trunk leaves the center free. */
        void layer(BlockPos center, int r, boolean trunk, Predicate<Boolean> skipCorner) {
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    boolean corner = r > 0 && Math.abs(dx) == r && Math.abs(dz) == r;
                    if (skipCorner.test(corner)) continue;
                    if (dx == 0 && dz == 0 && trunk) continue;
                    leaf(center.offset(dx, 0, dz));
                }
        }
    }

    /** Leaves matching the log's wood, oak if there are none; persistent so they don't decay. */
    private static BlockState leavesFor(BlockState log) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(log.getBlock());
        // For example, "minecraft:birch_log" becomes "minecraft:birch_leaves". Any id with no such
        // block gets oak leaves.
        ResourceLocation leaves = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                id.getPath().replaceAll("_(log|stem)$", "_leaves"));
        Block block = BuiltInRegistries.BLOCK.containsKey(leaves)
                ? BuiltInRegistries.BLOCK.get(leaves) : Blocks.OAK_LEAVES;
        BlockState state = block.defaultBlockState();
        return state.hasProperty(LeavesBlock.PERSISTENT) ? state.setValue(LeavesBlock.PERSISTENT, true) : state;
    }
}
