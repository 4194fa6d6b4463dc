// Stand-in for Minecraft's ServerLevel: only what Mindworks calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator) {
        super(dimension, type, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        String folder = dimension == OVERWORLD ? "data"
                : "dimensions/" + dimension.location().getNamespace() + "/" + dimension.location().getPath() + "/data";
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve(folder));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() {
        // The spawn is always above column 0,0 at its motion-blocking height, while the game keeps
        // a spawn point stored in the level data.
        return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        chunkSource.load(pos.getX() >> 4, pos.getZ() >> 4);
        return super.getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        chunkSource.load(pos.getX() >> 4, pos.getZ() >> 4);
        return super.setBlock(pos, state, flags);
    }

    // A changed block reaches the players in this level as the game's block update.
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if ((flags & 2) != 0 && !chunkSource.generating()) {
            players().forEach(player -> player.connection.send(new ClientboundBlockUpdatePacket(pos, newState)));
        }
    }

    public List<ServerPlayer> players() {
        return getPlayers(player -> true);
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player && predicate.test(player)) {
                found.add(player);
            }
        }
        return found;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        chunkSource.chunkMap.entityMap.put(entity.getId(), chunkSource.chunkMap.new TrackedEntity(entity));
        boolean added = super.addFreshEntity(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return added;
    }

    public void removePlayerImmediately(ServerPlayer player) {
        entities.remove(player);
        untrack(player);
        chunkSource.chunkMap.entityMap.values().forEach(tracker -> tracker.seenBy.remove(player));
    }

    // Those who saw the entity are told it is gone.
    private void untrack(Entity entity) {
        ChunkMap.TrackedEntity tracker = chunkSource.chunkMap.entityMap.remove(entity.getId());
        if (tracker != null) {
            tracker.seenBy.forEach(player -> player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId())));
        }
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        // Nothing is sent and 0 is returned, while the game sends the particles to nearby players
        // and returns how many it reached.
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x,
            double y, double z, int count, double dx, double dy, double dz, double speed) {
        // The result is always false and nothing is sent, while the game sends to that player when
        // close enough, or when forced, and reports whether it did.
        return false;
    }

    public void tick() {
        gameTime++;
        // Day time moves on every tick here, while the game holds it still when the
        // doDaylightCycle game rule is off.
        dayTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
            if (entity.isRemoved()) {
                entities.remove(entity);
                untrack(entity);
            }
        }
        // Each tracker decides again which players are sent its entity.
        for (ChunkMap.TrackedEntity tracker : chunkSource.chunkMap.entityMap.values()) {
            players().forEach(tracker::updatePlayer);
        }
    }
}
