/*
 * Reshapes house copies within RANGE of the player while the tangle is active, checking once every
 * 20 unpaused ticks. Each copy is reshaped once while it stays nearby: DONE records its id, and
 * ids that fall out of range are dropped, so a copy that leaves and returns is reshaped again.
 * stretch reads a snapshot of the copy's blocks and writes every change back through TangleHouses.
 * Leaving the tangle clears DONE.
 */
package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.dementia.client.TangleHouses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Stretches each house copy near the player once: tall doors, shifted windows, moved furniture. */
final class Stretched {

    private static final double RANGE = 48.0;
    /** House copies near the player that have already been stretched. */
    private static final Set<Long> DONE = new HashSet<>();
    /**
     * Countdown between checks; it starts at 0, so the first active tick runs a check at once.
     */
    private static int wait;

    private Stretched() {
    }

    static void tick(Minecraft mc) {
        if (!TangleVisuals.active()) {
            DONE.clear();
            return;
        }
        // Because of the short-circuit, the countdown is not decremented while paused, so only
        // unpaused ticks count toward the 20.
        if (mc.isPaused() || --wait > 0) {
            return;
        }
        wait = 20;
        RandomSource random = mc.level.getRandom();
        List<Long> nearby = TangleHouses.copiesNear(mc.player.position(), RANGE);
        // Forgets copies no longer in range, so they are treated as fresh if they come back.
        DONE.retainAll(nearby);
        for (long id : nearby) {
            Map<BlockPos, BlockState> blocks = TangleHouses.copyBlocks(id);
            // DONE.add is tested last, so a copy with no blocks yet is not marked done and is
            // retried on a later check.
            if (blocks == null || blocks.isEmpty() || !DONE.add(id)) {
                continue;
            }
            // Passes a snapshot, so lookups inside stretch see the layout from before this pass,
            // not its own edits.
            stretch(id, new HashMap<>(blocks), random);
        }
    }

    private static void stretch(long id, Map<BlockPos, BlockState> blocks, RandomSource random) {
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();

            // A door is stretched to double height, with the space above it cleared.
            if (state.getBlock() instanceof DoorBlock
                    && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                TangleHouses.stretchCopyBlock(id, pos, 0.0F, 2.0F);
                TangleHouses.stretchCopyBlock(id, pos.above(), 1.0F, 2.0F);
                // The stretched door reaches from pos up to pos.above(3), so the two blocks above
                // the original door are cleared to make room.
                TangleHouses.setCopyBlock(id, pos.above(2), Blocks.AIR.defaultBlockState());
                TangleHouses.setCopyBlock(id, pos.above(3), Blocks.AIR.defaultBlockState());
                // A door is never also handled as a window or furniture.
                continue;
            }
            if (isWindow(state) && random.nextFloat() < 0.6F) {
                // Lowered: the window moves two blocks down, swapping with what was there.
                BlockPos low = pos.below(2);
                // A position missing from the copy counts as air.
                BlockState under = blocks.getOrDefault(low, Blocks.AIR.defaultBlockState());
                TangleHouses.setCopyBlock(id, low, state);
                // The old window spot takes what was below; if that was air, it takes the block
                // above the window instead. Example: glass at y=5, air at y=3, planks at y=6 gives
                // glass at y=3 and planks at y=5.
                TangleHouses.setCopyBlock(id, pos, under.isAir() ? blocks.getOrDefault(pos.above(), under) : under);
            } else if (isFurniture(state) && random.nextFloat() < 0.7F) {
                // Moved: the piece shifts two or three blocks sideways onto a supported free spot.
                Direction out = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                BlockPos moved = pos.relative(out, 2 + random.nextInt(2));
                // Moves only into a spot absent from the snapshot that has a block under it;
                // otherwise the piece stays put.
                if (!blocks.containsKey(moved) && blocks.containsKey(moved.below())) {
                    TangleHouses.setCopyBlock(id, pos, Blocks.AIR.defaultBlockState());
                    TangleHouses.setCopyBlock(id, moved, state);
                }
            }
        }
    }

    private static boolean isWindow(BlockState state) {
        // Any block whose description id contains "glass" counts, panes included.
        return state.getBlock().getDescriptionId().contains("glass");
    }

    private static boolean isFurniture(BlockState state) {
        return state.is(BlockTags.STAIRS) || state.is(BlockTags.SLABS) || state.is(BlockTags.FENCES)
                || state.is(Blocks.CRAFTING_TABLE) || state.is(Blocks.LECTERN) || state.is(BlockTags.FLOWER_POTS);
    }
}
