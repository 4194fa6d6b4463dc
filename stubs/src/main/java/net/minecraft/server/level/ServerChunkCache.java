// Stand-in for Minecraft's ServerChunkCache: only what Mindworks calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerChunkCache {
    private static final StructureManager STRUCTURES = new StructureManager();
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final LongSet generated = new LongOpenHashSet();
    private int generating;

    ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
    }

    public void move(ServerPlayer player) {
    }

    // Chunks are generated the first time a block in them is read or written.
    void load(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        if (generated.add(pos.toLong())) {
            ChunkAccess chunk = new ChunkAccess(pos);
            generating++;
            try {
                generator.fillFromNoise(level, chunk);
                generator.applyBiomeDecoration(level, chunk, STRUCTURES);
            } finally {
                generating--;
            }
        }
    }

    // What a chunk's generation places reaches the clients with the chunk, not as block updates.
    boolean generating() {
        return generating > 0;
    }
}
