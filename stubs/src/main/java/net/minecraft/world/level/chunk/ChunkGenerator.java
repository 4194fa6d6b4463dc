// Stand-in for Minecraft's ChunkGenerator: only what Mindworks calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;

public abstract class ChunkGenerator {
    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public abstract void fillFromNoise(WorldGenLevel level, ChunkAccess chunk);

    /**
     * Empty here; Minecraft's places the biome's features.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }
}
