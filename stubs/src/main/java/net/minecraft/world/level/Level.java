// Stand-in for Minecraft's Level: only what Mindworks calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.BlobFoliagePlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.StraightTrunkPlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelReader, LevelTimeAccess {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    /**
     * Every place reports this one plains biome, since getBiome below ignores the position; the
     * game reads the biome stored at that place.
     */
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome());

    // The plains' vegetal decoration holds an oak: a straight trunk of 4 to 6 logs under a blob of leaves of
    // radius 2, 3 layers deep. The steps before it hold nothing.
    static {
        List<HolderSet<PlacedFeature>> steps = PLAINS.value().getGenerationSettings().features();
        steps.addAll(Collections.nCopies(GenerationStep.Decoration.VEGETAL_DECORATION.ordinal(), HolderSet.direct()));
        steps.add(HolderSet.direct(Holder.direct(new PlacedFeature(new ConfiguredFeature(new TreeConfiguration(
                Blocks.OAK_LOG.defaultBlockState(), new StraightTrunkPlacer(4, 2),
                Blocks.OAK_LEAVES.defaultBlockState(), new BlobFoliagePlacer(2, 3)))))));
    }
    private static final LevelLightEngine LIGHT = new LevelLightEngine();

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RandomSource random = RandomSource.create();
    // The blocks by 16-block cube; a place never set is null.
    private final Long2ObjectMap<BlockState[]> sections = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final LongSet lights = new LongOpenHashSet();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public long dayTime() {
        return dayTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        // Always the built-in registries here, not those the world was loaded with.
        return RegistryAccess.BUILTIN;
    }

    /**
     * Always null here, even when not client-side, unlike the game's server levels.
     */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    /**
     * Fixed at normal here; the game reads the world's difficulty setting.
     */
    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    /**
     * The partial tick is ignored here; the game blends the last and current rain level by it.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setRainLevel(float level) {
        rainLevel = level;
    }

    public void setThunderLevel(float level) {
        thunderLevel = level;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState[] section = sections.get(section(pos));
        BlockState state = section == null ? null : section[index(pos)];
        return state == null ? unset(pos) : state;
    }

    private static long section(BlockPos pos) {
        return new BlockPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4).asLong();
    }

    // The blocks of the chunk holding that place, copied from another level, as the game's chunk packet carries them.
    protected void copyChunk(Level from, BlockPos pos) {
        for (int y = getMinBuildHeight(); y < getMaxBuildHeight(); y += 16) {
            long key = section(pos.atY(y));
            BlockState[] section = from.sections.get(key);
            if (section != null) {
                sections.put(key, section.clone());
            }
        }
    }

    private static int index(BlockPos pos) {
        return (pos.getY() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getX() & 15;
    }

    // What stands where this level was never set.
    protected BlockState unset(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Always returns true and makes no neighbour or shape updates whatever the flags; the game
     * returns false for a place outside the world and notifies neighbours when asked.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock block) {
                BlockEntity entity = block.newBlockEntity(pos.immutable(), state);
                if (entity != null) {
                    entity.setLevel(this);
                    blockEntities.put(key, entity);
                }
            }
        }
        sections.computeIfAbsent(section(pos), k -> new BlockState[4096])[index(pos)] = state;
        if (state.getLightEmission() > 0) {
            lights.add(key);
        } else {
            lights.remove(key);
        }
        if (old != state) {
            sendBlockUpdated(pos, old, state, flags);
        }
        return true;
    }

    // A changed block is told to whoever draws the level.
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
        return predicate.test(getFluidState(pos));
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity entity = getBlockEntity(pos);
        return entity != null && entity.getType() == type ? Optional.of((T) entity) : Optional.empty();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    /**
     * The heightmap type is ignored: the first non-air block from the top counts, whatever kind it
     * is.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /**
     * Always true here; the game answers by whether that chunk is loaded.
     */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return PLAINS;
    }

    /**
     * Light is not blocked by solid blocks here: each emitter gives its emission less its
     * Manhattan distance, so an emitter of 14 three blocks away gives 11.
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return canSeeSky(pos) ? 15 : 0;
        }
        int light = 0;
        for (long key : lights) {
            BlockPos at = BlockPos.of(key);
            light = Math.max(light, getBlockState(at).getLightEmission() - at.distManhattan(pos));
        }
        return light;
    }

    /**
     * Rain and thunder do not darken the sky here as they do in the game.
     */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        double sun = Math.cos(getTimeOfDay(1.0F) * Math.PI * 2);
        int darkness = (int) Math.round((1.0 - Math.clamp(sun * 2 + 0.5, 0.0, 1.0)) * 11);
        return getRawBrightness(pos, darkness);
    }

    /**
     * Every face is fully lit here, where the game dims faces by direction.
     */
    @Override
    public float getShade(Direction direction, boolean shaded) {
        return 1.0F;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return LIGHT;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Entity entity : entities) {
            if (entity instanceof Player player && player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * Sounds, particles, level events and break progress below all do nothing here.
     */
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean delayed) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean delayed) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
            double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx,
            double dy, double dz) {
    }

    public void addDestroyBlockEffect(BlockPos pos, BlockState state) {
    }

    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }
}
