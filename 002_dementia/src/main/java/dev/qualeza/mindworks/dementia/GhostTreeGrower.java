package dev.qualeza.mindworks.dementia;

import dev.qualeza.mindworks.dementia.net.GhostTreeAskPayload;
import dev.qualeza.mindworks.dementia.net.GhostTreePayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.FluidState;

/**
 * Grows a ghost tree on request. The shape is drawn from the tree features the biome itself would plant, using their
 * trunk and foliage placers without placing anything in the world; the resulting blocks are sent only to the player
 * who asked.
 */
public final class GhostTreeGrower {
  private GhostTreeGrower() {}

  /** How far from the player the asked-for base may be. */
  private static final double REACH = 48.0;

  /** Most blocks one tree may hold. */
  private static final int MAX_BLOCKS = 600;

  /** Ticks a player must wait between answered asks. */
  private static final long ASK_EVERY = 100;

  /**
   * Game time of each player's last answered ask, keyed by UUID. Entries are dropped on
   * disconnect, so the map only holds players who are online.
   */
  private static final java.util.Map<UUID, Long> LAST_ASK = new java.util.HashMap<>();

  public static void init() {
    ServerPlayNetworking.registerGlobalReceiver(GhostTreeAskPayload.ID,
        (payload, context) -> answer(context.player(), payload.base()));
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> LAST_ASK.remove(handler.player.getUUID()));
  }

  private static void answer(final ServerPlayer player, final BlockPos base) {
    final ServerLevel level = player.serverLevel();
    final long now = level.getGameTime();
    Long last = LAST_ASK.get(player.getUUID());

    // Refused asks leave the stamp alone, so repeated asks don't push the wait further out. With a
    // last answer at tick 1000, an ask at 1099 is ignored and one at 1100 is answered.
    if (last != null && now - last < ASK_EVERY) return;
    // The reach is measured to the block's centre and must be strictly under 48. The chunk check
    // keeps an ask from making the placers read a chunk that isn't loaded.
    if (!base.closerToCenterThan(player.position(), REACH) || !level.hasChunkAt(base)) return;

    // The cooldown is stamped only after both checks pass, so an out-of-reach ask costs nothing.
    LAST_ASK.put(player.getUUID(), now);
    Map<BlockPos, BlockState> drawn = grow(level, base, level.getRandom());
    // The two lists are parallel: the state at index i belongs to the position at index i.
    List<Long> positions = new ArrayList<>(drawn.size());
    List<Integer> states = new ArrayList<>(drawn.size());

    drawn.forEach((position, state) -> {
      positions.add(position.asLong());
      states.add(Block.getId(state));
    });

    ServerPlayNetworking.send(player, new GhostTreePayload(base, positions, states));
  }

  /**
   * The tree that would grow from {@code base}, as world positions to their states. Nothing below the base is kept,
   * and at most {@link #MAX_BLOCKS} blocks are collected.
   */
  static Map<BlockPos, BlockState> grow(final ServerLevel level, final BlockPos base, final RandomSource random) {
    List<TreeConfiguration> features = trees(level.getBiome(base));
    final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    if (features.isEmpty()) return blocks;

    // Every tree feature found counts once, so a configuration listed by several features is
    // picked more often.
    final TreeConfiguration config = features.get(random.nextInt(features.size()));
    int trunkHeight = config.trunkPlacer.getTreeHeight(random);
    // The foliage height must be drawn before the radius, because the radius is taken for the
    // trunk height less the foliage height. For example, a trunk of 6 and foliage of 2 ask for a
    // radius at height 4.
    int leafHeight = config.foliagePlacer.foliageHeight(random, trunkHeight, config);
    int radius = config.foliagePlacer.foliageRadius(random, trunkHeight - leafHeight);
    // isSet only reports what add kept. A block refused for lying below the base or over the cap
    // still reads as unset.
    FoliagePlacer.FoliageSetter setter = new FoliagePlacer.FoliageSetter() {
      @Override
      public void set(final BlockPos position, final BlockState state) {
        add(blocks, base, position, state);
      }

      @Override
      public boolean isSet(final BlockPos position) {
        return blocks.containsKey(position);
      }
    };
    // The trunk and the foliage read the world through the same view, so snow and carpets are free
    // space for both.
    final LevelSimulatedReader reader = coverless(level);
    // Trunk blocks are collected before any foliage, so when the cap is hit it is the foliage that
    // gets cut short.
    List<FoliagePlacer.FoliageAttachment> crowns =
        config.trunkPlacer.placeTrunk(reader, (position, state) -> add(blocks, base, position, state), random,
            trunkHeight, base, config);

    crowns.forEach(crown ->
        config.foliagePlacer.createFoliage(reader, setter, random, config, trunkHeight, crown, leafHeight, radius));

    return blocks;
  }

  /**
   * A view of the world in which snow layers and carpets read as air, so the placers treat such cover as free space.
   * Fluids, block entities and heightmaps read true.
   */
  private static LevelSimulatedReader coverless(final ServerLevel level) {
    return new LevelSimulatedReader() {
      @Override
      public boolean isStateAtPosition(final BlockPos pos, final Predicate<BlockState> predicate) {
        BlockState state = level.getBlockState(pos);

        return predicate.test(isCover(state) ? Blocks.AIR.defaultBlockState() : state);
      }

      @Override
      public boolean isFluidAtPosition(final BlockPos pos, final Predicate<FluidState> predicate) {
        return level.isFluidAtPosition(pos, predicate);
      }

      @Override
      public <T extends BlockEntity> Optional<T> getBlockEntity(final BlockPos pos, final BlockEntityType<T> type) {
        return level.getBlockEntity(pos, type);
      }

      @Override
      public BlockPos getHeightmapPos(final Heightmap.Types type, final BlockPos pos) {
        return level.getHeightmapPos(type, pos);
      }
    };
  }

  private static boolean isCover(final BlockState state) {
    return state.getBlock() instanceof SnowLayerBlock
        || state.is(BlockTags.WOOL_CARPETS)
        || state.is(Blocks.MOSS_CARPET);
  }

  private static void add(
      final Map<BlockPos, BlockState> blocks,
      final BlockPos base,
      final BlockPos position,
      final BlockState state
  ) {
    // This also refuses new positions once the cap is full, even ones that would only overwrite a
    // kept key.
    if (position.getY() < base.getY() || blocks.size() >= MAX_BLOCKS) return;

    // The placers may pass a mutable position that they go on changing. Storing it as a key would
    // corrupt the map.
    blocks.put(position.immutable(), state);
  }

  /** The tree configurations among the vegetal decoration features of {@code biome}. */
  private static List<TreeConfiguration> trees(final Holder<Biome> biome) {
    List<TreeConfiguration> trees = new ArrayList<>();
    List<HolderSet<PlacedFeature>> steps = biome.value().getGenerationSettings().features();
    // The biome's feature list is indexed by decoration step, and it may be shorter than the
    // vegetal step's index.
    int step = GenerationStep.Decoration.VEGETAL_DECORATION.ordinal();

    if (step >= steps.size()) return trees;

    for (Holder<PlacedFeature> placed : steps.get(step)) {
      // getFeatures also yields features nested inside this one, so trees behind selectors are
      // found too.
      placed.value().getFeatures()
          .filter(feature -> feature.config() instanceof TreeConfiguration)
          .forEach(feature -> trees.add((TreeConfiguration) feature.config()));
    }

    return trees;
  }
}
