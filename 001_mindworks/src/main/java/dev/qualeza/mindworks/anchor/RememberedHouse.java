package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.MindworksAdvancements;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * "A home remembered from ruins": on each block placement, looks for a 5x5
 * house shell around a crafting table -- log corners, plank walls, a door
 * on one side, glass panes in the middle of the walls on the second layer,
 * and a plank roof. The interior is not checked.
 */
public final class RememberedHouse {
	private static final int HALF = 2; // shell spans 5x5, one ring around 3x3

	private RememberedHouse() {}

	public static void onPlaced(ServerPlayer player, BlockPos pos) {
		// Once granted, later placements skip the scan.
		if (MindworksAdvancements.has(player, MindworksAdvancements.REMEMBERED_HOUSE)) return;
		Level world = player.level();
		// Only scan around the placed block - only tables near it can belong
		// to a house it just completed.
		for (BlockPos table : BlockPos.betweenClosed(pos.offset(-HALF - 1, -HALF - 1, -HALF - 1),
				pos.offset(HALF + 1, 0, HALF + 1))) {
			if (!world.getBlockState(table).is(Blocks.CRAFTING_TABLE)) continue;
			// Each side is tried as the door side.
			for (Direction front : Direction.Plane.HORIZONTAL) {
				// betweenClosed reuses one mutable position, so it is copied before use.
				if (matches(world, table.immutable(), front)) {
					MindworksAdvancements.grant(player, MindworksAdvancements.REMEMBERED_HOUSE);
					return;
				}
			}
		}
	}

	private static boolean matches(Level world, BlockPos table, Direction front) {
		BlockPos doorway = table.relative(front, HALF);
		// Walls: three layers from the table's level up; the door fills
		// layers 0-1 on the front, panes sit mid-wall on layer 1.
		for (int y = 0; y < 3; y++) {
			for (int dx = -HALF; dx <= HALF; dx++) {
				for (int dz = -HALF; dz <= HALF; dz++) {
					// Only the outer ring is checked; the 3x3 inside is skipped.
					if (Math.abs(dx) != HALF && Math.abs(dz) != HALF) continue;
					BlockPos p = table.offset(dx, y, dz);
					BlockState state = world.getBlockState(p);
					boolean ok;
					// Checked first, so the door's two cells need no plank or pane. On the front
					// wall the upper half takes the pane's place, so only three panes are
					// required.
					if (y < 2 && p.equals(doorway.above(y))) {
						// The door's lower and upper half; its facing is not checked.
						ok = state.getBlock() instanceof DoorBlock
								&& state.getValue(DoorBlock.HALF) == (y == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
					} else if (Math.abs(dx) == HALF && Math.abs(dz) == HALF) {
						// Corner columns are logs on all three layers.
						ok = state.is(BlockTags.LOGS);
					} else if (y == 1 && (dx == 0 || dz == 0)) {
						ok = state.is(Blocks.GLASS_PANE) || state.getBlock() instanceof StainedGlassPaneBlock;
					} else {
						ok = state.is(BlockTags.PLANKS);
					}
					if (!ok) return false;
				}
			}
		}
		// Roof: a full 5x5 layer of planks on top.
		for (int dx = -HALF; dx <= HALF; dx++) {
			for (int dz = -HALF; dz <= HALF; dz++) {
				// The roof is the layer directly above the three wall layers.
				if (!world.getBlockState(table.offset(dx, 3, dz)).is(BlockTags.PLANKS)) return false;
			}
		}
		return true;
	}
}
