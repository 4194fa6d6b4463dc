package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.shadow.GhostBlocks;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Not my house: the blocks around the player's own recorded home quietly
 * change while out of sight - planks become a different wood, wool becomes
 * some other colour, doors swap to a different wood, a torch goes out.
 *
 * <p>Each affected thing is replaced with another variant of its own
 * {@link #family}; {@code Block.withPropertiesOf} carries over everything the
 * new block has in common with the old one, and doors change both halves.
 * The changes go through {@link GhostBlocks} for a limited lifetime.
 *
 * <p>Anchored to {@link HomeMemory}: without a recorded home there's nothing
 * to edit. Client-only, gated on the severity of
 * {@link MindworksDementia#ILLNESS_ID}.
 */
public final class NotMyHouse {
    private NotMyHouse() {}

    /** Minimum severity before anything can change. */
    private static final float FROM = 0.50F;
    /** How close to home the player must be. */
    private static final int HOME_RANGE = 16;
    /** How far out from home, horizontally, blocks are considered. */
    private static final int SCAN_RADIUS = 10;
    /** Never edit closer than this to the player. */
    private static final double MIN_DISTANCE = 4.0;
    /** Blocks whose direction from the eyes makes at most this dot product with the view count as out of sight. */
    private static final double HIDDEN_DOT = Math.cos(Math.toRadians(60));

    /** Passed to {@link GhostBlocks} with every edit. */
    private static final double VANISH = 2.0;

    /** Block families that swap to the same thing in a different variant. */
    private static final List<TagKey<Block>> FAMILIES =
            List.of(BlockTags.PLANKS, BlockTags.LOGS, BlockTags.WOOL, BlockTags.WOOL_CARPETS, BlockTags.WOODEN_DOORS);

    private static final int DEBUG_SPEED = DebugHud.SPEED;

    /**
     * Counts down only on ticks that pass the gate below: near home, above FROM and not paused.
     */
    private static int cooldown = 20 * 60;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(NotMyHouse::tick);
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        ClientLevel level = client.level;
        BlockPos bed = HomeMemory.bed();
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        if (player == null || level == null || client.isPaused()
                || bed == null || severity < FROM
                || !bed.closerToCenterThan(player.position(), HOME_RANGE)) {
            return;
        }
        if (--cooldown > 0) return;

        RandomSource rng = level.getRandom();
        // Critical severity halves every cooldown.
        int speed = DEBUG_SPEED * (ClientMindState.isCritical() ? 2 : 1);
        // The cast comes before the division by speed. Example: severity 0.5 and a roll of 120
        // gives 120 * 20 * 0.8 = 1920 ticks. At severity 1.0 the factor is 0.3.
        cooldown = (int) ((120 + rng.nextInt(120)) * 20 * (1.3F - severity)) / speed;

        List<BlockPos> spots = candidates(level, player, bed);
        // One to three edits per encounter.
        int edits = 1 + rng.nextInt(3);
        int changed = 0;
        // One encounter's edits share a lifetime.
        int ticks = (180 + rng.nextInt(180)) * 20;
        for (int i = 0; i < edits && !spots.isEmpty(); i++) {
            // Each picked spot is removed, so no position is edited twice in one encounter. A
            // failed edit still uses up one of the tries.
            changed += change(level, spots.remove(rng.nextInt(spots.size())), rng, ticks) ? 1 : 0;
        }
        if (changed > 0) DebugHud.event("not my house: " + changed + " things changed");
    }

    /** Replaceable things near home that are out of the player's sight. */
    private static List<BlockPos> candidates(ClientLevel level, LocalPlayer player, BlockPos bed) {
        // Flattened to the horizontal, so pitch plays no part. Looking straight up or down makes
        // this zero, and every block then counts as out of sight.
        var look = player.getViewVector(1F).multiply(1, 0, 1).normalize();
        List<BlockPos> out = new java.util.ArrayList<>();
        // A 21 x 10 x 21 box, from 3 below the bed to 6 above: 4410 positions scanned per
        // encounter.
        for (BlockPos p : BlockPos.betweenClosed(bed.offset(-SCAN_RADIUS, -3, -SCAN_RADIUS),
                                                 bed.offset(SCAN_RADIUS, 6, SCAN_RADIUS))) {
            // Already-ghosted blocks are skipped so edits don't stack on top of each other.
            if (p.closerToCenterThan(player.position(), MIN_DISTANCE) || GhostBlocks.isGhost(p)) continue;
            var toBlock = Vec3.atCenterOf(p).subtract(player.getEyePosition()).multiply(1, 0, 1).normalize();
            // HIDDEN_DOT is cos 60° = 0.5, so anything within 60° either side of the horizontal
            // facing is left alone.
            if (look.dot(toBlock) > HIDDEN_DOT) continue; // in view: only edit what's out of sight
            BlockState state = level.getBlockState(p);
            // A door is listed only by its lower half; change() edits the upper half along with
            // it. Non-door blocks always pass.
            boolean lower = !(state.getBlock() instanceof DoorBlock) || state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER;
            if (lower && (family(state) != null || isLight(state))) out.add(p.immutable());
        }
        return out;
    }

    private static net.minecraft.tags.TagKey<Block> family(BlockState state) {
        // The first matching tag in FAMILIES order wins.
        for (net.minecraft.tags.TagKey<Block> tag : FAMILIES) if (state.is(tag)) return tag;
        return null;
    }

    private static boolean isLight(BlockState state) {
        // Matches on the registry path suffix, so any block whose id ends in "torch" or "lantern"
        // counts, in any namespace.
        String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.endsWith("torch") || path.endsWith("lantern");
    }

    /** Swap one thing for another of its kind, or put its light out. */
    private static boolean change(ClientLevel level, BlockPos pos, RandomSource rng, int ticks) {
        BlockState state = level.getBlockState(pos);
        // A new group on each call; only a door's two halves share one.
        Object group = new Object(); // doors change both halves together
        // Lights are checked before families and are hidden, not swapped.
        if (isLight(state)) return GhostBlocks.hideQuietly(level, pos, ticks, group, VANISH); // the torch just goes out

        // A different variant of the same family, never the same one back.
        List<net.minecraft.world.level.block.Block> others = new java.util.ArrayList<>();
        for (var held : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getTagOrEmpty(family(state))) {
            if (held.value() != state.getBlock()) others.add(held.value());
        }
        if (others.isEmpty()) return false; // nothing else in the family: leave it be
        Block other = others.get(rng.nextInt(others.size()));
        // Only properties both blocks share are copied; the rest keep the new block's defaults.
        var wrong = other.withPropertiesOf(state); // facing/open/half carry over
        // If the lower half fails, the upper half is never touched.
        if (!GhostBlocks.replaceQuietly(level, pos, wrong, ticks, group, VANISH)) return false;
        if (state.getBlock() instanceof DoorBlock) {
            BlockPos upper = pos.above(); // the other half changes together, or the door splits in two
            // The upper half takes its properties from its own current state, and its result is
            // not checked.
            GhostBlocks.replaceQuietly(level, upper, other.withPropertiesOf(level.getBlockState(upper)), ticks, group, VANISH);
        }
        return true;
    }
}
