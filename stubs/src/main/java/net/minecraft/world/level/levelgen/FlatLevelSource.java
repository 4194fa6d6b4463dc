// Stand-in for Minecraft's FlatLevelSource: only what Mindworks calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class FlatLevelSource extends ChunkGenerator {
    public static final MapCodec<FlatLevelSource> CODEC =
            FlatLevelGeneratorSettings.CODEC.fieldOf("settings").xmap(FlatLevelSource::new, FlatLevelSource::settings);
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public void fillFromNoise(WorldGenLevel level, ChunkAccess chunk) {
        List<BlockState> layers = settings.getLayers();
        ChunkPos pos = chunk.getPos();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).isAir()) {
                continue;
            }
            for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
                for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                    // Minecraft writes into the chunk and stops at its height; this stub sets each
                    // block through the level with flag 2.
                    level.setBlock(new BlockPos(x, level.getMinBuildHeight() + i, z), layers.get(i), 2);
                }
            }
        }
    }
}
