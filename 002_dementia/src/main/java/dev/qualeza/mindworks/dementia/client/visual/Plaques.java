package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.dementia.client.TangleHouses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plaques. A crust of dead brain coral and tuff spreads over the nearby house
 * copies one block at a time, starting at doors, beds, lights or glass.
 */
final class Plaques {
    private static final double RANGE = 40;
    private static final int EVERY = 40;  // ticks between crust steps

    /**
     * Coral is listed twice, so it is picked two times in three and tuff one in three.
     */
    private static final BlockState[] CRUST = {
            Blocks.DEAD_BRAIN_CORAL_BLOCK.defaultBlockState(),
            Blocks.DEAD_BRAIN_CORAL_BLOCK.defaultBlockState(),
            Blocks.TUFF.defaultBlockState()
    };

    /** copy id -> the crust blocks it has built so far */
    private static final Map<Long, List<BlockPos>> CRUSTED = new HashMap<>();

    private static int wait;

    private Plaques() {
    }

    static void init() {
        TestTriggers.register("tangle_plaques", client -> {
            // 60 steps at once, each adding at most one block per nearby copy.
            for (int i = 0; i < 60; i++) spread(client);
        });
    }

    static void tick(Minecraft client) {
        if (!TangleVisuals.active()) {
            CRUSTED.clear();
            return;
        }
        if (client.isPaused()) return;

        // wait starts at 0, so the first active tick spreads at once.
        wait -= TangleVisuals.pace();  // a faster pace grows the plaques faster
        if (wait > 0) return;
        wait = EVERY;

        spread(client);
    }

    private static void spread(Minecraft client) {
        RandomSource random = client.level.getRandom();

        for (long id : TangleHouses.copiesNear(client.player.position(), RANGE)) {
            Map<BlockPos, BlockState> blocks = TangleHouses.copyBlocks(id);
            if (blocks == null || blocks.isEmpty()) continue;

            List<BlockPos> crust = CRUSTED.computeIfAbsent(id, key -> new ArrayList<>());
            // Tracked positions that left the copy or stopped being crust are dropped. If all are
            // gone, the crust starts again from a new seed.
            crust.removeIf(pos -> blocks.get(pos) == null || !isCrust(blocks.get(pos)));

            // neighbour can come back empty. That copy then skips this step.
            BlockPos next = crust.isEmpty() ? seed(blocks, random) : neighbour(blocks, crust, random);
            if (next == null) continue;

            TangleHouses.setCopyBlock(id, next, CRUST[random.nextInt(CRUST.length)]);
            crust.add(next);
        }
    }

    /** Where the crust starts: a door, a bed, a light or glass, else anywhere. */
    private static BlockPos seed(Map<BlockPos, BlockState> blocks, RandomSource random) {
        List<BlockPos> dear = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockState state = entry.getValue();
            // Glass is matched by "glass" appearing in the block's description id.
            if (state.is(BlockTags.DOORS) || state.is(BlockTags.BEDS) || state.getLightEmission() > 0
                    || state.getBlock().getDescriptionId().contains("glass")) {
                dear.add(entry.getKey());
            }
        }
        // Never empty, since the caller skips copies with no blocks.
        if (dear.isEmpty()) dear.addAll(blocks.keySet());
        return dear.get(random.nextInt(dear.size()));
    }

    /** A not yet covered neighbour of a covered block. */
    private static BlockPos neighbour(Map<BlockPos, BlockState> blocks, List<BlockPos> crust, RandomSource random) {
        // 12 random tries, not a full search, so it can miss a free neighbour that exists.
        for (int tries = 0; tries < 12; tries++) {
            BlockPos from = crust.get(random.nextInt(crust.size()));
            BlockPos to = from.relative(Direction.getRandom(random));
            BlockState state = blocks.get(to);
            // Crust grows only onto blocks the copy has, never into empty cells.
            if (state != null && !isCrust(state)) return to;
        }
        return null;
    }

    private static boolean isCrust(BlockState state) {
        return state.is(Blocks.DEAD_BRAIN_CORAL_BLOCK) || state.is(Blocks.TUFF);
    }
}
