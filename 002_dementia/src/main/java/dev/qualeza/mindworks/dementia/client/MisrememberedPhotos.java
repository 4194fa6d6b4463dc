/*
 * Adds a scene distortion that rewrites a captured scene's blocks, tint, lighting and figures in
 * place. Each edit is rolled from the shared RandomSource and scaled by the dementia severity read
 * from the client mind state. init hands distort to SceneRenderer, and distort then calls the
 * helpers in a fixed order, opening whole groups at severity thresholds. Most helpers gather
 * candidates with forEachBlock, pick some at random and write through SceneEdit.set, so later
 * passes see what earlier ones changed. Block swaps go through copy, so a replacement keeps
 * whatever state properties it shares with the original.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.scene.SceneEdit;
import dev.qualeza.mindworks.client.scene.ScenePlayer;
import dev.qualeza.mindworks.client.scene.SceneRenderer;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Re-renders a remembered scene wrong, with distortions that grow with the severity of the
 * illness. Early, wood, beds and doors are subtly other; as it worsens there are holes in the
 * walls, windows filled over and cobwebs in the corners, and only at the worst does furniture
 * move or strangers stand where no one stood.
 */
final class MisrememberedPhotos {

    /**
     * Wood names matched as a leading "name_" in a block path, with or without the stripped
     * prefix. otherWood and patchyWood also draw replacement woods from here. A drawn name can
     * yield a path that no block has, and then that block is left alone.
     */
    private static final String[] WOODS = {
            "dark_oak", "oak", "spruce", "birch", "jungle", "acacia",
            "mangrove", "cherry", "bamboo", "crimson", "warped"};

    /** Prefix of the stripped variants of wooden blocks. */
    private static final String STRIPPED = "stripped_";
    /** Severities at which the middle and the late distortions start. */
    private static final float MIDDLE = 0.4f, HIGH = 0.7f;

    /** Most panes a walled-up window takes, and how far furniture may be moved. */
    private static final int MAX_WINDOW = 24, REARRANGE_REACH = 3;

    /** Biome tints the memory can give the scene instead of the real ones. */
    private static final int[][] BIOMES = {
            {0x6A7039, 0x6A7039, 0x617B64},
            {0x90814D, 0x9E814D, 0x3F76E4},
            {0x80B497, 0x60A17B, 0x3938C9},
            {0x59C93C, 0x30BB0B, 0x3F76E4},
            {0x507A32, 0x59AE30, 0x3F76E4},
            {0xBFB755, 0xAEA42A, 0x32A598}
    };

    /**
     * No instances: everything here is static.
     */
    private MisrememberedPhotos() {
    }

    static void init() {
        // Until this runs, the scene renderer never calls distort.
        SceneRenderer.registerDistortion(MisrememberedPhotos::distort);
    }

    /**
     * Severity is forced to 0 when Clarity reports clear, which ends the method at once, as does
     * any severity below 0.1. Above that, the early edits are rolled independently with chances
     * proportional to severity. For example, at severity 0.5 otherWood runs with chance 0.3 and
     * moveDoor with chance 0.25.
     */
    private static void distort(SceneEdit scene, RandomSource random) {
        float severity = Clarity.isClear() ? 0 : ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        if (severity < 0.1f) {
            return;
        }
        if (random.nextFloat() < severity * 0.6f) {
            otherWood(scene, random);
        }
        if (random.nextFloat() < severity * 0.6f) {
            otherBed(scene, random);
        }
        if (random.nextFloat() < severity * 0.5f) {
            moveDoor(scene, random);
        }
        if (random.nextFloat() < severity * 0.6f) {
            // Each row holds three colours handed to tint in order, and one row is picked
            // uniformly.
            int[] p = BIOMES[random.nextInt(BIOMES.length)];
            scene.tint(p[0], p[1], p[2]);
        }
        // The count is round(r * severity * 4), so at severity 0.5 it ranges from 0 to 2 and at
        // 1.0 from 0 to 4.
        missingBlocks(scene, random, Math.round(random.nextFloat() * severity * 4));
        patchyWood(scene, random, severity * 0.15f);
        weather(scene, random, severity * 0.4f);

        if (severity >= 0.2f) {
            // There is at least one hole once severity reaches 0.3: at 0.3 the count is round(r *
            // 0.9) + 1, so 1 or 2. Between 0.2 and 0.3 it may be 0.
            holes(scene, random, Math.round(random.nextFloat() * severity * 3) + (severity >= 0.3f ? 1 : 0));
            // This band always places at least one cobweb, and up to 1 + round(severity * 8), for
            // example 9 at severity 1.
            cobwebs(scene, random, 1 + Math.round(random.nextFloat() * severity * 8));
            // ajar takes severity itself as the chance for each door.
            ajar(scene, random, severity);
        }
        if (severity >= 0.3f) {
            brokenPanes(scene, random, severity * 0.3f);
            furnitureGone(scene, random, severity * 0.3f);
            // The dim level is round(severity * 4): 1 at 0.3, 2 at 0.5 and 4 at 1.0.
            scene.dim(Math.round(severity * 4));
        }
        if (severity >= MIDDLE) {
            // Forgetting a window was ever there: fill a glazed opening over.
            if (random.nextFloat() < severity - 0.3f) {
                // The chance is severity - 0.3: 0.1 at the threshold, rising to 0.7 at full
                // severity.
                wallUpWindow(scene, random);
            }
            for (Entity entity : scene.creatures()) {
                if (entity instanceof ScenePlayer player) {
                    // Some look away from the viewer
                    if (random.nextFloat() < severity * 0.5f) {
                        lookAway(player, random);
                    }
                    // Skins washed out of detail
                    if (random.nextFloat() < severity * 0.6f) {
                        // The washed skin is built from the player's current texture. Above HIGH
                        // it may be replaced again by a stranger's skin further down.
                        player.setSkin(WashedSkins.of(player.getSkin().texture()));
                    }
                }
            }
        }
        if (severity >= 0.5f) {
            for (Entity entity : scene.creatures()) {
                // Any living creature, players included, may turn to the camera. This pass runs
                // after lookAway, so a player just turned aside can be turned back.
                if (entity instanceof LivingEntity living && random.nextFloat() < severity) {
                    stare(living, scene.camera());
                }
            }
        }
        if (severity >= HIGH) {
            for (Entity entity : scene.creatures()) {
                if (entity instanceof ScenePlayer player && random.nextFloat() < severity - 0.5f) {
                    // The chance is severity - 0.5, so 0.2 at 0.7 and 0.5 at 1.0. This overwrites
                    // any washed skin set above.
                    player.setSkin(StrangerSkins.someoneElse(player.getUUID(), random));
                }
            }
            if (random.nextFloat() < severity - 0.5f) {
                // The stranger is added after the creature passes above, so it gets no look-away,
                // stare or skin swap from them and keeps the facing addStranger gives it.
                addStranger(scene, random);
            }
            if (random.nextFloat() < severity - 0.4f) {
                // The chance is severity - 0.4: 0.3 at 0.7 and 0.6 at full severity.
                rearrange(scene, random);
            }
        }
    }

    /**
     * Finds the wood that occurs on the most blocks and swaps every block of it, stripped or not,
     * for one randomly drawn wood, keeping each block's properties. Nothing changes when the scene
     * has no wood or the draw lands on the same wood.
     */
    private static void otherWood(SceneEdit scene, RandomSource random) {
        Map<String, Integer> counts = new HashMap<>();
        scene.forEachBlock((pos, state) -> {
            String wood = wood(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
            if (wood != null) {
                counts.merge(wood, 1, Integer::sum);
            }
        });
        String from = counts.entrySet().stream()
                .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        if (from == null) {
            return;
        }
        String to = WOODS[random.nextInt(WOODS.length)];
        if (to.equals(from)) {
            return;
        }
        scene.forEachBlock((pos, state) -> {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            String path = id.getPath();
            boolean stripped = path.startsWith(STRIPPED);
            if (from.equals(wood(path))) {
                // Example: "stripped_spruce_log" going from spruce to birch cuts 9 + 6 characters,
                // leaving "_log", and rebuilds "stripped_birch_log" in the same namespace.
                String rest = path.substring((stripped ? STRIPPED.length() : 0) + from.length());
                String swapped = (stripped ? STRIPPED : "") + to + rest;
                Block block = BuiltInRegistries.BLOCK
                        .getOptional(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), swapped))
                        .orElse(null);
                // When no block has the rebuilt name, the original block stays.
                if (block != null) {
                    scene.set(pos, copy(state, block));
                }
            }
        });
    }

    /** The wood a wooden block is made of (stripped or not), or null for a non-wood block. */
    @Nullable
    private static String wood(String path) {
        String bare = path.startsWith(STRIPPED) ? path.substring(STRIPPED.length()) : path;
        for (String wood : WOODS) {
            // Woods are checked in array order, and the first whose name plus underscore starts
            // the path is returned.
            if (bare.startsWith(wood + "_")) {
                return wood;
            }
        }
        return null;
    }

    /**
     * Picks one distinct bed block present in the scene and turns every block of that type into a
     * random dye's bed, keeping properties such as facing. The draw may give back the same colour,
     * leaving the scene unchanged.
     */
    private static void otherBed(SceneEdit scene, RandomSource random) {
        List<String> colours = new ArrayList<>();
        scene.forEachBlock((pos, state) -> {
            String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            // Each path is held once, so a bed type spread over many blocks is no likelier to be
            // picked than one with few.
            if (path.endsWith("_bed") && !colours.contains(path)) {
                colours.add(path);
            }
        });
        if (colours.isEmpty()) {
            return;
        }
        String from = colours.get(random.nextInt(colours.size()));
        DyeColor[] dyes = DyeColor.values();
        Block to = BuiltInRegistries.BLOCK.get(
                ResourceLocation.withDefaultNamespace(dyes[random.nextInt(dyes.length)].getName() + "_bed"));
        scene.forEachBlock((pos, state) -> {
            if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().equals(from)) {
                scene.set(pos, copy(state, to));
            }
        });
    }

    private static void moveDoor(SceneEdit scene, RandomSource random) {
        List<BlockPos> doors = new ArrayList<>();
        scene.forEachBlock((pos, state) -> {
            // Only lower halves with a door block directly above are counted, so each two-block
            // door is a single candidate.
            if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    && scene.get(pos.above()).getBlock() instanceof DoorBlock) {
                doors.add(pos);
            }
        });
        if (doors.isEmpty()) {
            return;
        }
        BlockPos door = doors.get(random.nextInt(doors.size()));
        Direction facing = scene.get(door).getValue(DoorBlock.FACING);
        // The door is installed a block to the side, in the wall: still roughly where it was.
        Direction side = random.nextBoolean() ? facing.getClockWise() : facing.getCounterClockWise();
        // Turning the facing clockwise or counterclockwise gives a perpendicular direction, so the
        // target stays in the plane of the doorway: a north-facing door moves east or west.
        BlockPos to = door.relative(side);
        // Only into actual wall.
        BlockState wall = scene.get(to);
        BlockState wallUp = scene.get(to.above());
        // Both the target block and the one above it must pass isWall, otherwise the door stays
        // put.
        if (!isWall(wall) || !isWall(wallUp)) {
            return;
        }
        // Both door halves and both wall states are read before any write, since each write
        // overwrites a cell that another value came from.
        BlockState lower = scene.get(door);
        BlockState upper = scene.get(door.above());
        // Swap, so the displaced wall appears where the door was.
        scene.set(to, lower);
        scene.set(to.above(), upper);
        scene.set(door, wall);
        scene.set(door.above(), wallUp);
    }

    /** A full, sturdy block a wall or floor is made of, not air, glass or something light. */
    private static boolean isWall(BlockState state) {
        // The shape is tested against an empty world at the origin, so the answer depends on the
        // state alone and not on its neighbours in the scene.
        return state.canOcclude()
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO);
    }

    /**
     * Removes up to count exposed wall blocks, and none when count is 0.
     */
    private static void missingBlocks(SceneEdit scene, RandomSource random, int count) {
        if (count <= 0) {
            return;
        }
        List<BlockPos> shown = new ArrayList<>();
        // Wall blocks within reach of the camera that have an open face.
        scene.forEachBlock((pos, state) -> {
            // Distance is measured from the block centre and must be under 16 blocks.
            if (isWall(state) && pos.closerToCenterThan(scene.camera(), 16)) {
                for (Direction direction : Direction.values()) {
                    if (scene.get(pos.relative(direction)).isAir()) {
                        shown.add(pos);
                        // This return leaves the lambda for this block only, once one air face is
                        // found, so each block is listed once.
                        return;
                    }
                }
            }
        });
        for (int i = 0; i < count && !shown.isEmpty(); i++) {
            // Removing the picked entry means the same block is never chosen twice, and the loop
            // stops early when candidates run out.
            scene.set(shown.remove(random.nextInt(shown.size())), Blocks.AIR.defaultBlockState());
        }
    }

    /** A gap in a wall, ragged and a touch too large, because the memory is rarely that neat. */
    private static void holes(SceneEdit scene, RandomSource random, int count) {
        // Wall blocks near the camera, leaving the ground alone.
        List<BlockPos> shown = new ArrayList<>();
        scene.forEachBlock((pos, state) -> {
            if (isWall(state) && pos.closerToCenterThan(scene.camera(), 16) && !isGround(scene, pos)) {
                shown.add(pos);
            }
        });
        for (int i = 0; i < count && !shown.isEmpty(); i++) {
            // Seeds are drawn without removal, so one spot may be chosen again and its hole
            // widened further.
            BlockPos seed = shown.get(random.nextInt(shown.size()));
            scene.set(seed, Blocks.AIR.defaultBlockState());
            // Each hole spreads to between 0 and 3 random neighbours in any of the six directions,
            // up and down included. A neighbour that is already open or counts as ground is
            // skipped, so a hole may stay a single block.
            for (int k = random.nextInt(4); k > 0; k--) {
                BlockPos neighbour = seed.relative(Direction.getRandom(random));
                if (isWall(scene.get(neighbour)) && !isGround(scene, neighbour)) {
                    scene.set(neighbour, Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /** Ground materials, or anything more than two blocks below the camera. */
    private static boolean isGround(SceneEdit scene, BlockPos pos) {
        BlockState state = scene.get(pos);
        // Example: a camera at y 65.6 makes y 63 and lower ground (63 < 63.6), while y 64 is not.
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(Blocks.SAND)
                || state.is(Blocks.GRAVEL)
                // Anything well below the camera counts as floor, whatever it is made of.
                || pos.getY() < scene.camera().y - 2;
    }

    /**
     * Places cobwebs in open cells that sit under a wall block and beside another wall block,
     * picking cells without repeats.
     */
    private static void cobwebs(SceneEdit scene, RandomSource random, int count) {
        List<BlockPos> corners = new ArrayList<>();
        scene.forEachBlock((pos, state) -> {
            BlockPos below = pos.below();
            // This is the distance from the camera to the centre of the open cell below, not to
            // the ceiling block itself.
            double between = Math.sqrt(below.distToCenterSqr(scene.camera()));
            // Open space under a ceiling, not right at the viewer nor too far off.
            if (!isWall(state) || between < 2 || between > 12 || !scene.get(below).isAir()) {
                return;
            }
            // Against a wall as well: where the sweeper does not reach.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (isWall(scene.get(below.relative(side)))) {
                    // Each ceiling block contributes at most the one cell below it, so no cell is
                    // listed twice.
                    corners.add(below);
                    return;
                }
            }
        });
        for (int i = 0; i < count && !corners.isEmpty(); i++) {
            scene.set(corners.remove(random.nextInt(corners.size())), Blocks.COBWEB.defaultBlockState());
        }
    }

    /** Part of one wood gone over to another, scattered through the room where the memory has it wrong. */
    private static void patchyWood(SceneEdit scene, RandomSource random, float chance) {
        // Each wooden block rolls alone against chance (severity * 0.15, so at most 0.15). A hit
        // draws its own random wood, so several woods may appear in one room.
        scene.forEachBlock((pos, state) -> {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            String from = wood(id.getPath());
            if (from == null || random.nextFloat() >= chance) {
                return;
            }
            String to = WOODS[random.nextInt(WOODS.length)];
            String path = id.getPath();
            // The first occurrence of the wood name is replaced: "stripped_oak_log" found as oak
            // becomes "stripped_" plus the new wood plus "_log". Drawing the same wood rebuilds
            // the same block.
            int at = path.indexOf(from);
            String swapped = path.substring(0, at) + to + path.substring(at + from.length());
            BuiltInRegistries.BLOCK
                    .getOptional(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), swapped))
                    .ifPresent(block -> scene.set(pos, copy(state, block)));
        });
    }

    /** Weathering that remembers wrongly: things look older or worse than they are. */
    private static void weather(SceneEdit scene, RandomSource random, float chance) {
        scene.forEachBlock((pos, state) -> {
            // The roll happens before the type check, so chance (severity * 0.4) is the odds for
            // each matching block, and every other block simply spends a draw.
            if (random.nextFloat() >= chance) {
                return;
            }
            Block aged = null;
            if (state.is(Blocks.COBBLESTONE)) {
                aged = Blocks.MOSSY_COBBLESTONE;
            } else if (state.is(Blocks.STONE_BRICKS)) {
                // Stone bricks split evenly between cracked and mossy.
                aged = random.nextBoolean() ? Blocks.CRACKED_STONE_BRICKS : Blocks.MOSSY_STONE_BRICKS;
            } else if (state.is(Blocks.COBBLESTONE_STAIRS)) {
                aged = Blocks.MOSSY_COBBLESTONE_STAIRS;
            } else if (state.is(Blocks.STONE_BRICK_STAIRS)) {
                aged = Blocks.MOSSY_STONE_BRICK_STAIRS;
            } else if (state.is(Blocks.COBBLESTONE_SLAB)) {
                aged = Blocks.MOSSY_COBBLESTONE_SLAB;
            } else if (state.is(Blocks.DEEPSLATE_BRICKS)) {
                aged = Blocks.CRACKED_DEEPSLATE_BRICKS;
            }
            if (aged != null) {
                // copy keeps shape properties such as stair facing and half or slab type.
                scene.set(pos, copy(state, aged));
            }
        });
    }

    /**
     * Opens doors and trapdoors, each rolled separately against chance.
     */
    private static void ajar(SceneEdit scene, RandomSource random, float chance) {
        scene.forEachBlock((pos, state) -> {
            if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    && random.nextFloat() < chance) {
                // Only the lower half rolls, and the upper half above opens with it when it is a
                // door, so both halves open together.
                scene.set(pos, state.setValue(DoorBlock.OPEN, true));
                BlockState upper = scene.get(pos.above());
                if (upper.getBlock() instanceof DoorBlock) {
                    scene.set(pos.above(), upper.setValue(DoorBlock.OPEN, true));
                }
            } else if (state.getBlock() instanceof TrapDoorBlock && random.nextFloat() < chance) {
                scene.set(pos, state.setValue(TrapDoorBlock.OPEN, true));
            }
        });
    }

    private static void brokenPanes(SceneEdit scene, RandomSource random, float chance) {
        scene.forEachBlock((pos, state) -> {
            // The chance is severity * 0.3 per block, and isGlass covers glass blocks and panes
            // alike.
            if (isGlass(state) && random.nextFloat() < chance) {
                scene.set(pos, Blocks.AIR.defaultBlockState());
            }
        });
    }

    private static void furnitureGone(SceneEdit scene, RandomSource random, float chance) {
        scene.forEachBlock((pos, state) -> {
            Block block = state.getBlock();
            // Removes chests, crafting tables, furnaces and barrels, each rolled against chance.
            if ((block instanceof ChestBlock || block instanceof CraftingTableBlock
                    || block instanceof AbstractFurnaceBlock || block instanceof BarrelBlock)
                    && random.nextFloat() < chance) {
                scene.set(pos, Blocks.AIR.defaultBlockState());
                // For a double chest the connected half is cleared as well, so the pair goes
                // together.
                if (block instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                    scene.set(pos.relative(ChestBlock.getConnectedDirection(state)), Blocks.AIR.defaultBlockState());
                }
            }
        });
    }

    /**
     * The room kept but the furniture rearranged: the pieces that make a room a room are
     * gathered up and set down again somewhere nearby, turned at random. Nothing is added and
     * the walls hold. Candidate spots are open floor within reach of the original places, with
     * room above and a sturdy block below that is not a door.
     */
    private static void rearrange(SceneEdit scene, RandomSource random) {
        List<BlockPos> from = new ArrayList<>();
        List<BlockState> pieces = new ArrayList<>();
        scene.forEachBlock((pos, state) -> {
            // Only furniture with air above is moved, and isFurniture passes only single chests.
            if (isFurniture(state) && scene.get(pos.above()).isAir()) {
                from.add(pos);
                pieces.add(state);
            }
        });
        if (pieces.size() < 2) {
            return;
        }
        // The original places stay candidates too.
        Set<BlockPos> places = new HashSet<>(from);
        for (BlockPos pos : from) {
            // Scans a 7 by 7 square on each piece's own level, reaching REARRANGE_REACH blocks in
            // each horizontal direction.
            for (BlockPos near : BlockPos.betweenClosed(
                    pos.offset(-REARRANGE_REACH, 0, -REARRANGE_REACH),
                    pos.offset(REARRANGE_REACH, 0, REARRANGE_REACH))) {
                BlockPos floor = near.below();
                // A spot needs air in it and above it, and a floor whose top face is sturdy,
                // judged as if the floor stood alone, and which is not a door.
                if (scene.get(near).isAir() && scene.get(near.above()).isAir()
                        && scene.get(floor).isFaceSturdy(
                                EmptyBlockGetter.INSTANCE, floor, Direction.UP)
                        && !(scene.get(floor).getBlock() instanceof DoorBlock)) {
                    // betweenClosed reuses one mutable position, so it is frozen with immutable
                    // before being stored.
                    places.add(near.immutable());
                }
            }
        }
        // Every original place is in the set, so there are always at least as many places as
        // pieces, and every piece is set down again.
        List<BlockPos> shuffled = new ArrayList<>(places);
        Util.shuffle(shuffled, random);
        for (BlockPos pos : from) {
            // All originals are cleared before any piece is placed, so a piece put on another
            // piece's old spot is not wiped by that clearing.
            scene.set(pos, Blocks.AIR.defaultBlockState());
        }
        // Example: with 3 pieces and 20 shuffled places, the pieces land on the first three places
        // in shuffle order, and the other places keep what they held.
        for (int i = 0; i < pieces.size() && i < shuffled.size(); i++) {
            BlockState piece = pieces.get(i);
            // Pieces without a horizontal facing, such as a crafting table, keep their state
            // unchanged.
            if (piece.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                piece = piece.setValue(BlockStateProperties.HORIZONTAL_FACING,
                        Direction.Plane.HORIZONTAL.getRandomDirection(random));
            }
            scene.set(shuffled.get(i), piece);
        }
    }

    /** The pieces of furniture a room is recognised by: storage, work blocks and the like. */
    private static boolean isFurniture(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof ChestBlock) {
            // A chest counts only when it is single, so neither half of a double chest is treated
            // as furniture.
            return state.getValue(ChestBlock.TYPE)
                    == ChestType.SINGLE;
        }
        return block instanceof CraftingTableBlock
                || block instanceof AbstractFurnaceBlock
                || block instanceof BarrelBlock
                || block instanceof LecternBlock
                || block instanceof AnvilBlock
                || block instanceof JukeboxBlock
                || block instanceof LoomBlock
                || block instanceof StonecutterBlock
                || block instanceof EnchantingTableBlock
                || block instanceof BrewingStandBlock
                || block instanceof ComposterBlock
                || block instanceof FlowerPotBlock
                || state.is(Blocks.BOOKSHELF)
                || state.is(Blocks.CHISELED_BOOKSHELF);
    }

    /** Turns the head and gaze toward the camera, the way someone fixes on something uninvited. */
    private static void stare(LivingEntity living, Vec3 camera) {
        Vec3 to = camera.subtract(living.getEyePosition());
        // Yaw follows the game's convention, where 0 faces +Z. A camera straight along +Z gives
        // atan2(1, 0) = 90 degrees, and subtracting 90 gives 0.
        float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90;
        // Pitch is negated so that a camera above the eyes gives a negative, upward pitch.
        float pitch = (float) -(Mth.atan2(to.y, to.horizontalDistance()) * Mth.RAD_TO_DEG);
        // Both the current and the previous values are set, so interpolation between frames does
        // not sweep from the old rotation. Only the head turns; body yaw is left as it was.
        living.yHeadRotO = yaw;
        living.yHeadRot = yaw;
        living.setXRot(pitch);
        living.xRotO = pitch;
    }

    /** Walls up one window with the wall around it, as if it had never been there. */
    private static void wallUpWindow(SceneEdit scene, RandomSource random) {
        List<BlockPos> glass = new ArrayList<>();
        scene.forEachBlock((pos, state) -> {
            if (isGlass(state)) {
                glass.add(pos);
            }
        });
        if (glass.isEmpty()) {
            return;
        }
        // Flood-fill from one pane, so only that one window goes.
        Set<BlockPos> window = new HashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        open.add(glass.get(random.nextInt(glass.size())));
        Map<BlockState, Integer> around = new HashMap<>();
        // Breadth-first from one random pane. The loop stops once 24 cells are taken, so a larger
        // window is filled only in part.
        while (!open.isEmpty() && window.size() < MAX_WINDOW) {
            BlockPos pos = open.poll();
            // A cell queued more than once is skipped here.
            if (!window.add(pos)) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                BlockState state = scene.get(next);
                if (isGlass(state)) {
                    open.add(next);
                } else if (isWall(state)) {
                    // Wall states are counted by face contact, so a wall block touching several
                    // panes counts once per touching face, and states that differ in any property
                    // are counted apart.
                    around.merge(state, 1, Integer::sum);
                }
            }
        }
        // Filled with the commonest wall block found around the opening.
        BlockState wall = around.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(Blocks.OAK_PLANKS.defaultBlockState());
        // When no wall touched the opening, oak planks are used. Every cell taken by the flood
        // fill gets that one state, while panes still queued stay glass.
        window.forEach(pos -> scene.set(pos, wall));
    }

    private static boolean isGlass(BlockState state) {
        // Matches any TransparentBlock, or an IronBarsBlock other than plain iron bars, which
        // takes in the panes.
        return state.getBlock() instanceof TransparentBlock
                || (state.getBlock() instanceof IronBarsBlock && !state.is(Blocks.IRON_BARS));
    }

    /** Turns a player's gaze aside or upward, away from the viewer. */
    private static void lookAway(LivingEntity player, RandomSource random) {
        // Either the head yaw turns a quarter turn left or right of where it was, or the pitch is
        // set to -60, looking up, never both. Current and previous values are set alike.
        if (random.nextBoolean()) {
            // Glance off to the side instead of at the viewer.
            float head = player.yHeadRot + (random.nextBoolean() ? 90 : -90);
            player.yHeadRotO = head;
            player.yHeadRot = head;
        } else {
            // Eyes turned up.
            player.setXRot(-60);
            player.xRotO = -60;
        }
    }

    /** A figure the scene never held, standing where no one stood. */
    private static void addStranger(SceneEdit scene, RandomSource random) {
        // Somewhere a few blocks off, on a floor with room to stand.
        List<BlockPos> floor = new ArrayList<>();
        // Candidate floors are wall blocks between 4 and 20 blocks from the camera, measured to
        // their centre, with two air blocks above. The figure stands in the lower of those two.
        scene.forEachBlock((pos, state) -> {
            double between = Math.sqrt(pos.distToCenterSqr(scene.camera()));
            if (between > 4 && between < 20 && isWall(state)
                    && scene.get(pos.above()).isAir() && scene.get(pos.above(2)).isAir()) {
                floor.add(pos.above());
            }
        });
        if (floor.isEmpty()) {
            return;
        }
        BlockPos at = floor.get(random.nextInt(floor.size()));
        ScenePlayer stranger = scene.newPlayer(UUID.randomUUID(), "");
        // The skin is a stranger's, drawn with no UUID, then washed out in the same way as the
        // players' skins in distort.
        stranger.setSkin(WashedSkins.of(StrangerSkins.someoneElse(null, random).texture()));
        Vec3 feet = Vec3.atBottomCenterOf(at);
        // They face the viewer.
        Vec3 toCamera = scene.camera().subtract(feet);
        float yaw = (float) (Mth.atan2(toCamera.z, toCamera.x) * Mth.RAD_TO_DEG) - 90;
        // A pitch of 0 keeps the gaze level.
        stranger.moveTo(feet.x, feet.y, feet.z, yaw, 0);
        // setOldPosAndRot copies the new position into the previous-tick fields, so the figure is
        // not drawn moving in from where it was created. The explicit previous rotations below do
        // the same for body and head.
        stranger.setOldPosAndRot();
        stranger.yRotO = yaw;
        stranger.yBodyRotO = yaw;
        stranger.yBodyRot = yaw;
        stranger.yHeadRotO = yaw;
        stranger.yHeadRot = yaw;
        // The figure goes straight into the scene's live creature list.
        scene.creatures().add(stranger);
    }

    private static BlockState copy(BlockState from, Block to) {
        // Starts from the target's default state and carries over each source property that the
        // target also has, while the rest keep their defaults. Example: oak stairs copied to birch
        // stairs keep facing, half, shape and waterlogging.
        BlockState state = to.defaultBlockState();
        for (Property<?> property : from.getProperties()) {
            state = with(state, property, from);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property,
                                                             BlockState from) {
        // This generic method gives the wildcard property a type T, so getValue and setValue can
        // be called with matching types.
        return state.hasProperty(property) ? state.setValue(property, from.getValue(property)) : state;
    }
}
