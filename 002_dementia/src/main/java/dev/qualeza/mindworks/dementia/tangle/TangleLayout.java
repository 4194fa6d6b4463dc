package dev.qualeza.mindworks.dementia.tangle;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * The Tangle dimension's grid: slabs along x, one per region slot, each holding houses.
 * <p>
 * Inside a slab the houses sit on a jittered grid: a 24-block pitch with up to ±3 blocks of
 * deterministic noise per cell, so the set of houses is reproducible from the seed alone.
 */
public final class TangleLayout {
	
	private TangleLayout() { }
	
	/** Slab width along x. */
	public static final int REGION = 8192;
	
	/** House grid pitch. */
	public static final int CELL = 24;
	
	/** Maximum offset from a cell's grid center. No jitter at cell (0, 0). */
	private static final int JITTER = 3;
	
	/** Slot index at an x coordinate. */
	public static int slotAt(double x) {
		// Shifted by half a slab so slot n is centred on x = n * 8192. For example 4095 gives slot
		// 0, 4096 gives 1, -4096 gives 0 and -4097 gives -1.
		return Math.floorDiv((int) Math.floor(x) + REGION / 2, REGION);
	}
	
	/** The house-grid column an x falls in, within the slot's slab. */
	public static int cellI(int slot, double x) {
		// Rounds to the nearest cell: an offset of 35 is 1.46, giving 1, and 36 is 1.5, giving 2.
		return Math.round((float) (x - slot * REGION) / CELL);
	}
	
	/** The house-grid row a z falls in — identical in every slab. */
	public static int cellJ(double z) {
		return Math.round((float) z / CELL);
	}
	
	/** The cell's unique id and noise seed. Unique within a slab; the slab adds the rest. */
	public static long key(int i, int j) {
		// j is masked so a negative row does not fill the upper 32 bits with ones.
		return (long) i << 32 | (j & 0xFFFFFFFFL);
	}
	
	/** The jittered center of the cell at grid position (i, j) in the given slot. */
	public static BlockPos cellCenter(int slot, long seed, int i, int j) {
		int x = slot * REGION + i * CELL;
		int z = j * CELL;
		if (i != 0 || j != 0) {
			// Seeded only from the seed and cell key, so the same cell always gets the same
			// jitter.
			var random = RandomSource.create(seed ^ (key(i, j) * 0x9E3779B97F4A7C15L));
			// nextInt(7) - 3 gives -3 to 3.
			x += random.nextInt(JITTER * 2 + 1) - JITTER;
			z += random.nextInt(JITTER * 2 + 1) - JITTER;
		}
		return new BlockPos(x, 0, z);
	}
	
	/** The house cell's outer corner: its center backed off by a third of the cell. */
	public static BlockPos corner(int slot, long seed, int i, int j) {
		// CELL / 3 is 8, so the corner is 8 blocks back on both x and z.
		return cellCenter(slot, seed, i, j).offset(-CELL / 3, 0, -CELL / 3);
	}
	
}
