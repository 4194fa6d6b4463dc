package dev.qualeza.mindworks.dementia.tangle;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.net.TangleEchoPetPayload;
import dev.qualeza.mindworks.dementia.net.TangleEmberPayload;
import dev.qualeza.mindworks.dementia.net.TangleMusicPayload;
import dev.qualeza.mindworks.dementia.net.TangleTargetPayload;
import dev.qualeza.mindworks.dementia.net.TangleWayPayload;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Tangle's quest: friends find the lost player's memory flames in the streets
 * and carry them back to the tower. Once enough are home, the way back to the house
 * is laid out, lit and planted.
 */
public final class TangleQuest {
  private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("mindworks/tangle_quest");

  /** Memories needed: at least, per friend, and at most. */
  static final int FEW = 3;
  private static final int PER_FRIEND = 3;
  private static final int MOST = 12;

  /** How close to the lifted path marks a friend as having walked it. */
  static final double SAFE = 6.0;
  /** Ticks an ember keeps pointing after it's taken. */
  static final int EMBER = 400;
  private static final float EMBER_GLOW = 0.3F;
  /** How close to the lifted path counts as safe. */
  static final double PATH_SAFE = 6.0;
  /** How close to the tower base a carried memory is handed over. */
  private static final double DELIVER = 5.0;
  private static final int MEMORY_MIN_CELLS = 3;
  private static final int MEMORY_MAX_CELLS = 5;
  /** Ticks between the last memory coming home and remembering. */
  private static final int FLARE_AFTER = 30;
  private static final float FIRE_SIZE = 0.9F;
  private static final float FIRE_GROWTH = 0.15F;
  /** The beacon on top of the tower: base size, growth per memory, size once remembered. */
  private static final float BEACON_SIZE = 2.2F;
  private static final float BEACON_GROWTH = 0.6F;
  private static final float BEACON_LIT = 5.0F;
  private static final double LEASH = 190.0;
  private static final double LEASH_WARN = 160.0;
  /** Leash distances for friends who haven't seen the tower yet. */
  private static final double LEASH_FIRST = 130.0;
  private static final double LEASH_FIRST_WARN = 105.0;
  /** Heard by a friend straying too far from the tower. */
  private static final SoundEvent LEASH_WARNING = SoundEvent.createVariableRangeEvent(
          ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle.hunter_heartbeat"));
  private static final int LEASH_BLINK = 30;
  /**
   * Ticks a friend must be inside before petting an echo's pet shows the tower.
   */
  static final int CHAOS = 600;
  /**
   * Ticks the tower pointer lasts.
   */
  private static final int BEAM = 200;
  /**
   * Used both for the spacing of the lights and for how often delivery is checked.
   */
  private static final int LIGHT_EVERY = 5;
  /**
   * Ticks the spiral climbs, and also how long the beacon flares.
   */
  private static final int RISE_TICKS = 50;
  private static final double SPARK_REACH = 28.0;
  private static final int SPARK_STEPS = 14;
  private static final float FLARE = 1.4F;

  /** Memory colours, matched one to one with GLASS. */
  private static final int[] COLORS = {0xFF5A4E, 0x5AB4FF, 0x7DFF8A, 0xD58CFF, 0xFFE15A};

  /**
   * Indexed alongside COLORS. glass() relies on both having the same order.
   */
  private static final BlockState[] GLASS = {
          Blocks.RED_STAINED_GLASS.defaultBlockState(),
          Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(),
          Blocks.LIME_STAINED_GLASS.defaultBlockState(),
          Blocks.PURPLE_STAINED_GLASS.defaultBlockState(),
          Blocks.YELLOW_STAINED_GLASS.defaultBlockState(),
  };

  /** Music played once everyone is home together. */
  static final String LOST_IN_MY_MIND = "mindworks_dementia:lost_in_my_mind";

  private static final String POISON_CRYSTAL = "mindworks_dementia:poison_crystal";

  /**
   * Keyed by region slot.
   */
  private static final java.util.Map<Integer, Quest> QUESTS = new java.util.HashMap<>();
  private static @org.jetbrains.annotations.Nullable ServerLevel tangleWorld;
  /** The door each region leads out through, measured once from the built house and kept. */
  private static final java.util.Map<Integer, Vec3[]> DOORS = new java.util.HashMap<>();
  private static final java.util.Set<java.util.UUID> AT_TOWER = new java.util.HashSet<>();
  /** Friends who have been shown the tower. */
  private static final java.util.Set<java.util.UUID> SEE_TOWER = new java.util.HashSet<>();
  /** When each friend first came in, in server ticks. */
  private static final java.util.Map<java.util.UUID, Long> ARRIVED = new java.util.HashMap<>();
  /** Everyone who has stood on the lifted path since it rose. */
  private static final java.util.Set<java.util.UUID> TOUCHED = new java.util.HashSet<>();
  /** The tick each friend's ember runs out. */
  private static final java.util.Map<java.util.UUID, Long> EMBERS = new java.util.HashMap<>();
  private static final java.util.Set<java.util.UUID> EMBERED = new java.util.HashSet<>();

  private TangleQuest() {}

  /** Listens for friends petting an echo's pet. */
  static void init() {
    ServerPlayNetworking.registerGlobalReceiver(TangleEchoPetPayload.ID,
            (payload, context) -> echoPetted(context.player()));
  }

  static void clear() {
    // Flame entities are discarded before the maps are emptied.
    QUESTS.values().forEach(TangleQuest::end);
    QUESTS.clear();
    EMBERS.clear();
    DOORS.clear();
    AT_TOWER.clear();
    SEE_TOWER.clear();
    EMBERED.clear();
    ARRIVED.clear();
    TOUCHED.clear();
  }

  /** A friend's wandered into this Tangle; the quest makes itself ready. */
  static void onVisit(ServerPlayer visitor, TangleState.Region region, ServerPlayer lost) {
    // Only the first arrival is kept, so leaving and coming back does not restart the time counted
    // toward CHAOS.
    ARRIVED.putIfAbsent(visitor.getUUID(), (long) visitor.server.getTickCount());
    Quest quest = quest(region);
    if (quest.remembered) {
      // already remembered: just show the way
      send(visitor, pathPayload(quest, false));
      return;
    }
    // The count skips the lost one but includes the visitor. The highest count ever seen is kept.
    long friends = lost.serverLevel().players().stream()
            .filter(p -> p != lost && Tangle.isIn(p, region))
            .count();
    quest.friends = (int) Math.max(quest.friends, friends);
    // Needed never shrinks and starts at FEW. It is 3 per friend, capped at 12. For example, 2
    // friends need 6, and 5 friends need 12 rather than 15.
    quest.needed = Math.max(quest.needed, Math.min(MOST, PER_FRIEND * quest.friends));
    layMemories(lost.serverLevel(), region, lost, quest);
  }

  static boolean remembered(TangleState.Region region) {
    Quest quest = QUESTS.get(region.slot());
    // A region with no quest counts as remembered. immune() relies on this too.
    return quest == null || quest.remembered;
  }

  /** Always fully awake in the Tangle. */
  public static float awake(TangleState.Region region) {
    return 1.0F;
  }

  static List<Vec3> path(TangleState.Region region) {
    Quest quest = QUESTS.get(region.slot());
    return quest != null && quest.remembered ? quest.path : List.of();
  }

  /** Safe near the tower, or on the lifted path once remembered. */
  static boolean safe(@org.jetbrains.annotations.Nullable TangleState.Region region, ServerPlayer friend) {
    if (region == null) return false;
    BlockPos base = TangleCopies.tower(region);
    // 36 is 6 squared: within six blocks of the tower base, measured in three dimensions.
    if (base != null && friend.distanceToSqr(Vec3.atBottomCenterOf(base)) <= 36.0) return true;
    Quest quest = QUESTS.get(region.slot());
    return quest != null && quest.remembered && distanceTo(quest.path, friend.position()) <= PATH_SAFE;
  }

  /** Remembered, and this friend never walked the lifted path. */
  static boolean immune(@org.jetbrains.annotations.Nullable TangleState.Region region, ServerPlayer friend) {
    return region != null && remembered(region) && !TOUCHED.contains(friend.getUUID());
  }

  /** Walked the lifted path once and has left it since. */
  static boolean straying(@org.jetbrains.annotations.Nullable TangleState.Region region, ServerPlayer friend) {
    Quest quest = region == null ? null : QUESTS.get(region.slot());
    return quest != null && quest.remembered && TOUCHED.contains(friend.getUUID())
            && distanceTo(quest.path, friend.position()) > PATH_SAFE;
  }

  /** Whether the ending has started. */
  static boolean ending(TangleState.Region region) {
    Quest quest = QUESTS.get(region.slot());
    // -1 means not started. Long.MAX_VALUE also reads as not started.
    return quest != null && quest.endAt >= 0 && quest.endAt != Long.MAX_VALUE;
  }

  /** A visitor touching the lost one hands over every memory they carry. */
  static void touch(ServerPlayer visitor, ServerPlayer lost, TangleState.Region region) {
    Quest quest = quest(region);
    for (TangleFlame memory : List.copyOf(quest.memories)) {
      if (visitor.getUUID().equals(memory.carrier)) give(quest, region, memory);
    }
  }

  /**
   * Using the fire takes an ember and sparks toward the nearest lying memory; using a
   * lying memory picks it up, one at a time.
   */
  static void use(ServerPlayer player, TangleFlame flame) {
    TangleState.Region region = TangleState.of(player.server).regionAt(flame.getX());
    // The lost one cannot use flames. The region is taken from the flame's x, not the player's.
    if (region == null || player.getUUID().equals(region.owner())) return;
    ServerLevel tangle = player.serverLevel();
    if (flame.kind() == TangleFlame.FIRE) {
      ember(player);
      Quest quest = QUESTS.get(region.slot());
      TangleFlame memory = quest == null || quest.remembered ? null : quest.memories.stream()
              .filter(m -> m.kind() == TangleFlame.MEMORY && m.carrier == null && !m.isRemoved())
              .min(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(player)))
              .orElse(null);
      if (memory != null) spark(tangle, player, flame.position().add(0, 0.8, 0), memory.position());
    } else if (flame.kind() == TangleFlame.MEMORY && flame.carrier == null) {
      Quest quest = QUESTS.get(region.slot());
      boolean carrying = quest != null && quest.memories.stream().anyMatch(
              m -> m.kind() == TangleFlame.MEMORY && player.getUUID().equals(m.carrier));
      // Only one memory may be carried at a time. With an ember lit, the spark points the carrier
      // home instead.
      if (carrying) {
        BlockPos base = TangleCopies.tower(region);
        player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.one_memory"), true);
        if (base != null && EMBERS.containsKey(player.getUUID())) {
          spark(tangle, player, flame.position(), Vec3.atBottomCenterOf(base));
        }
      } else {
        flame.carrier = player.getUUID();
        friendSound(tangle, flame.position(), MEMORY_TAKE, 1.0F, 1.0F, TangleQuest::seesMemories);
      }
    }
  }

  /** A short arc of fire from one point toward another, shown only to the friend. */
  private static void spark(ServerLevel tangle, ServerPlayer friend, Vec3 from, Vec3 toward) {
    // Horizontal only, so the arc's height comes from the parabola below.
    Vec3 flat = new Vec3(toward.x - from.x, 0, toward.z - from.z).normalize();
    for (int step = 0; step < SPARK_STEPS; step++) {
      final int at = step;
      Tangle.later(tangle.getServer(), at, () -> {
        double t = at / (double) SPARK_STEPS;
        // The arc reaches 5 * 0.5 * 0.5 * 2 = 2.5 blocks up halfway. Its last step, 13 of 14,
        // lands about 26 blocks out.
        Vec3 p = from.add(flat.scale(SPARK_REACH * t)).add(0, 5.0 * t * (1 - t) * 2, 0);
        tangle.sendParticles(friend, ParticleTypes.FLAME, true, p.x, p.y, p.z, 3, 0.05, 0.05, 0.05, 0.01);
        tangle.sendParticles(friend, ParticleTypes.SMALL_FLAME, true, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0);
      });
    }
    friendSound(tangle, from, net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.5F, 1.8F,
            TangleQuest::seesTower);
  }

  /**
   * Takes an ember: the first time reveals the region's memories to the friend, and
   * every time lights the pointer for a while.
   */
  static void ember(ServerPlayer player) {
    // add() is true only the first time, so memories are revealed once per friend.
    if (EMBERED.add(player.getUUID())) {
      TangleState.Region region = TangleState.of(player.server).regionAt(player.getX());
      Quest quest = region == null ? null : QUESTS.get(region.slot());
      if (quest != null) {
        quest.memories.forEach(memory -> TangleCopies.reveal(player, memory));
      }
    }
    // The ember runs out EMBER ticks from now. tick() clears it on the first tick after that.
    EMBERS.put(player.getUUID(), player.server.getTickCount() + (long) EMBER);
    friendSound(player.serverLevel(), player.position(), EMBER_TAKE, 0.8F, 1.0F,
        TangleQuest::seesTower);
    player.playNotifySound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.2F);
    send(player, new TangleEmberPayload(EMBER, EMBER_GLOW));
  }

  /**
   * Moves memory flames: orbiting the tower once given, following their carrier, or
   * drifting back to where they lie.
   */
  static void tickFlame(TangleFlame flame) {
    if (flame.kind() == TangleFlame.FIRE || flame.kind() == TangleFlame.LANTERN
            || flame.kind() == TangleFlame.BEACON) return;
    Vec3 target = flame.origin;
    ServerLevel tangle = (ServerLevel) flame.level();
    if (flame.kind() == TangleFlame.GIVEN) {
      // Angle grows 0.03 per tick, about 209 ticks per lap. The entity id offsets each memory
      // around the circle.
      double angle = flame.tickCount * 0.03 + flame.getId();
      target = flame.origin.add(Math.cos(angle) * 1.7, 0, Math.sin(angle) * 1.7);
    } else if (flame.carrier != null) {
      ServerPlayer carrier = tangle.getServer().getPlayerList().getPlayer(flame.carrier);
      if (carrier != null && carrier.level() == tangle) {
        // The carried flame floats 0.9 blocks to one side of where the carrier looks, at head
        // height with a small bob.
        Vec3 side = carrier.getLookAngle().multiply(1.0, 0, 1.0).normalize()
                .yRot(-1.9F).scale(0.9);
        target = carrier.position().add(side).add(0, 1.6 + 0.1 * Math.sin(flame.tickCount * 0.15), 0);
        giveIfHome(flame);
      } else {
        // A carrier who left or changed level lets go, and the memory drifts back to where it lay.
        flame.carrier = null;
      }
    }
    Vec3 pos = flame.position();
    double lerp = flame.kind() == TangleFlame.GIVEN ? 0.08 : flame.carrier != null ? 0.3 : 0.12;
    // Movement stops within 0.02 blocks of the target (0.02 squared is 0.0004), so a flame at rest
    // does not jitter.
    if (pos.distanceToSqr(target) > 0.0004) flame.setPos(pos.lerp(target, lerp));
  }

  private static void giveIfHome(TangleFlame flame) {
    // Delivery is checked only every fifth tick of the flame's life.
    if (flame.tickCount % LIGHT_EVERY != 0) return;
    TangleState.Region region = TangleState.of(flame.getServer()).regionAt(flame.getX());
    BlockPos base = region == null ? null : TangleCopies.tower(region);
    Quest quest = region == null ? null : QUESTS.get(region.slot());
    if (base != null && quest != null && !quest.remembered
            && flame.distanceToSqr(Vec3.atBottomCenterOf(base)) <= DELIVER * DELIVER) {
      give(quest, region, flame);
    }
  }

  /**
   * A memory reaches the tower: it joins the orbit, stains a window and feeds the fire
   * and the beacon; the last one needed starts remembering.
   */
  private static void give(Quest quest, TangleState.Region region, TangleFlame flame) {
    BlockPos base = TangleCopies.tower(region);
    // Only lying or carried memories count. Anything arriving after remembering is ignored.
    if (base == null || quest.remembered || flame.kind() != TangleFlame.MEMORY) return;
    ServerLevel tangle = (ServerLevel) flame.level();
    // The orbit height and window come from the index before this memory is counted. The third
    // memory (index 2) orbits 2.4 + 0.7 * 2 = 3.8 blocks up.
    int index = quest.given++;
    flame.carrier = null;
    flame.set(TangleFlame.GIVEN, flame.color(), 0.7F);
    flame.origin = Vec3.atBottomCenterOf(base).add(0, 2.4 + 0.7 * index, 0);
    // There are four windows, so a fifth memory stains the first one again.
    TangleTower.stain(tangle, base, index % 4, glass(flame.color()));
    if (quest.fire != null) quest.fire.setSize(FIRE_SIZE + FIRE_GROWTH * quest.given);
    rise(tangle, base, flame.color());
    // the beacon flares for a moment, then settles one step bigger
    if (quest.beacon != null) {
      TangleFlame beacon = quest.beacon;
      // After 3 memories the beacon settles at 2.2 + 0.6 * 3 = 4.0. It briefly flares to 5.4 for
      // RISE_TICKS first.
      float settled = BEACON_SIZE + BEACON_GROWTH * quest.given;
      beacon.setSize(settled + FLARE);
      Tangle.later(tangle.getServer(), RISE_TICKS, () -> beacon.setSize(settled));
    }
    friendSound(tangle, Vec3.atCenterOf(base), MEMORY_GIVE, 2.0F, 0.9F + 0.06F * quest.given,
            TangleQuest::seesTower);
    if (quest.given >= quest.needed) {
      // Every memory that arrives at or past the goal schedules another remember. remember's guard
      // makes every call after the first do nothing.
      Tangle.later(tangle.getServer(), FLARE_AFTER, () -> remember(quest, region, tangle));
    }
  }

  /** A spiral of the memory's colour climbing the tower. */
  private static void rise(ServerLevel tangle, BlockPos base, int color) {
    DustParticleOptions dust = new DustParticleOptions(new Vector3f(
            ((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F), 1.6F);
    Vec3 center = Vec3.atBottomCenterOf(base);
    // A burst every 2 ticks for 50 ticks: three strands 120 degrees apart, climbing to about 12.5
    // blocks.
    for (int step = 0; step < RISE_TICKS; step += 2) {
      final int at = step;
      Tangle.later(tangle.getServer(), at, () -> {
        double h = 13 * at / (double) RISE_TICKS;
        for (int k = 0; k < 3; k++) {
          double angle = at * 0.35 + k * Math.PI * 2 / 3;
          double r = 4.2;
          tangle.sendParticles(dust, center.x + Math.cos(angle) * r, center.y + h,
                  center.z + Math.sin(angle) * r, 2, 0.05, 0.05, 0.05, 0);
        }
        tangle.sendParticles(ParticleTypes.END_ROD, center.x, center.y + h, center.z, 1,
                0.3, 0.1, 0.3, 0.01);
        if (at == 0) friendSound(tangle, center.add(0, 6.5, 0), MEMORY_RISE, 2.0F, 1.0F,
                TangleQuest::seesTower);
      });
    }
  }

  /**
   * The payoff: the way home is laid out, lit and planted, and everyone inside is
   * shown it and the lost one.
   */
  private static void remember(Quest quest, TangleState.Region region, ServerLevel tangle) {
    // Also stops if the quest was ended or replaced during the delay.
    if (quest.remembered || QUESTS.get(region.slot()) != quest) return;
    ServerPlayer lost = Tangle.lostInside(tangle.getServer(), region);
    BlockPos base = TangleCopies.tower(region);
    // Without the lost one inside or a tower, nothing is marked, so the quest stays open.
    if (lost == null || base == null) return;
    quest.remembered = true;
    quest.path = route(region, towerDoor(region, base));
    quest.unrollAt = tangle.getServer().getTickCount();
    if (quest.beacon != null) quest.beacon.setSize(BEACON_LIT);
    tangle.playSound(null, base, REMEMBERED, SoundSource.BLOCKS, 4.0F, 1.0F);
    light(tangle, quest.path);
    bloom(tangle, quest.path);
    TangleWayPayload payload = pathPayload(quest, true);
    // Friends already in the region are shown the way with the wave, and the lost one is revealed
    // to them.
    for (ServerPlayer p : List.copyOf(tangle.players())) {
      if (!Tangle.isIn(p, region)) continue;
      send(p, payload);
      send(p, new TangleMusicPayload(POISON_CRYSTAL, false));
      if (p != lost) TangleCopies.reveal(p, lost);
    }
  }

  private static TangleWayPayload pathPayload(Quest quest, boolean wave) {
    java.util.List<Float> points = new java.util.ArrayList<>();
    for (Vec3 p : quest.path) {
      points.add((float) p.x);
      points.add((float) p.y);
      points.add((float) p.z);
    }
    Vec3 fire = quest.beacon == null ? Vec3.ZERO : quest.beacon.position();
    // With no beacon, the fire position is sent as the origin.
    return new TangleWayPayload(wave, (float) fire.x, (float) fire.y, (float) fire.z, points);
  }

  /** Light blocks every few steps along the way. */
  private static void light(ServerLevel tangle, List<Vec3> path) {
    BlockState light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 13);
    for (int n = 0; n < path.size(); n += LIGHT_EVERY) {
      // One block above each fifth point of the path, and only into air.
      BlockPos pos = BlockPos.containing(path.get(n)).above();
      // Flag 2 sends the change to clients without neighbour updates.
      if (tangle.getBlockState(pos).isAir()) tangle.setBlock(pos, light, 2);
    }
  }

  /** Grass under the way and a step to either side, with flowers along its edges. */
  private static void bloom(ServerLevel tangle, List<Vec3> path) {
    RandomSource random = tangle.getRandom();
    BlockState[] flowers = {Blocks.SHORT_GRASS.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState(),
            Blocks.POPPY.defaultBlockState(), Blocks.DANDELION.defaultBlockState(),
            Blocks.OXEYE_DAISY.defaultBlockState(), Blocks.CORNFLOWER.defaultBlockState()};
    for (int n = 0; n < path.size(); n++) {
      Vec3 p = path.get(n);
      // The sideways direction is perpendicular to the next leg. The last point has none, so all
      // five columns hit the same block.
      Vec3 side = n + 1 < path.size()
              ? new Vec3(path.get(n + 1).z - p.z, 0, p.x - path.get(n + 1).x).normalize()
              : Vec3.ZERO;
      // Five columns across, two to either side of the path.
      for (int w = -2; w <= 2; w++) {
        BlockPos ground = BlockPos.containing(p.add(side.scale(w))).below();
        BlockState state = tangle.getBlockState(ground);
        // Only solid, full-render ground turns to grass, and only with air above it.
        if (state.isAir() || state.is(Blocks.BARRIER) || !state.isSolidRender(tangle, ground)) continue;
        if (tangle.getBlockState(ground.above()).isAir()) {
          tangle.setBlock(ground, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        }
      }
      // A flower is tried at one point in three, two blocks to one side, and only on grass. Short
      // grass is twice as likely as each flower.
      if (random.nextInt(3) == 0) {
        BlockPos edge = BlockPos.containing(p.add(side.scale(random.nextBoolean() ? 2 : -2)));
        if (tangle.getBlockState(edge).isAir() && tangle.getBlockState(edge.below()).is(Blocks.GRASS_BLOCK)) {
          tangle.setBlock(edge, flowers[random.nextInt(flowers.length)], 2);
        }
      }
    }
  }

  private static void send(ServerPlayer player, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
    // Clients without the channel get nothing.
    if (ServerPlayNetworking.canSend(player, payload.type())) ServerPlayNetworking.send(player, payload);
  }

  static void tick(MinecraftServer server, TangleState state) {
    long now = server.getTickCount();
    ServerLevel tangle = server.getLevel(MindworksDementia.TANGLE);
    tangleWorld = tangle;
    EMBERS.entrySet().removeIf(entry -> {
      if (entry.getValue() < now) {
        ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
        // Clears the client's pointer as the ember runs out.
        if (player != null) send(player, new TangleTargetPayload(false, 0, 0, 0, 0));
        return true;
      }
      return false;
    });
    QUESTS.entrySet().removeIf(entry -> {
      Quest quest = entry.getValue();
      TangleState.Region region = state.region(quest.lost);
      ServerPlayer lost = region == null ? null : Tangle.lostInside(server, region);
      // The quest ends and its tower is forgotten when the lost one has left or the Tangle level
      // is gone.
      if (lost == null || tangle == null) {
        end(quest);
        TangleTower.forget(entry.getKey());
        return true;
      }
      // Flames removed by the world are dropped here. That lets the refill check below lay them
      // again.
      quest.memories.removeIf(Entity::isRemoved);
      BlockPos base = TangleCopies.tower(region);
      // the fire at the foot of the tower
      if (base != null && (quest.fire == null || quest.fire.isRemoved())) {
        quest.fire = flame(tangle, quest, TangleFlame.FIRE, 0xFFB347,
                FIRE_SIZE + FIRE_GROWTH * quest.given, Vec3.atBottomCenterOf(base).add(0, 0.05, 0));
      }
      // and the beacon on its top
      if (base != null && (quest.beacon == null || quest.beacon.isRemoved())) {
        quest.beacon = flame(tangle, quest, TangleFlame.BEACON, 0xFFB347,
                quest.remembered ? BEACON_LIT : BEACON_SIZE + BEACON_GROWTH * quest.given,
                Vec3.atBottomCenterOf(base.above(13)));
      }
      // Checked every 20 ticks. Inside leash(), the warning sound plays only on every other check.
      if (base != null && !quest.remembered && now % 20 == 0) leash(tangle, region, base, now);
      if (now % 10 == 0) point(tangle, region, quest);
      if (base != null && now % TOWER_HUM_EVERY == 0) {
        friendSound(tangle, Vec3.atCenterOf(base.above(4)), TOWER_HUM, 1.5F, 1.0F, TangleQuest::seesTower);
      }
      if (!quest.remembered && now % MEMORY_HUM_EVERY == 0) {
        for (TangleFlame memory : quest.memories) {
          if (memory.kind() == TangleFlame.MEMORY) {
            friendSound(tangle, memory.position(), MEMORY_HUM, 0.8F, 1.0F, TangleQuest::seesMemories);
          }
        }
      }
      // lost memories are laid again
      if (!quest.remembered && now % 40 == 0 && lying(quest) + quest.given < quest.needed) {
        layMemories(tangle, region, lost, quest);
      }
      if (quest.remembered) {
        if (quest.unrollAt >= 0 && now % 10 == 0) unroll(tangle, quest, now);
        if (now % 10 == 0) {
          for (ServerPlayer p : tangle.players()) {
            if (Tangle.isIn(p, region) && distanceTo(quest.path, p.position()) <= SAFE) {
              TOUCHED.add(p.getUUID());
            }
          }
        }
        ending(tangle, region, quest, lost, now);
      }
      return false;
    });
  }

  /** The first tower fire within range of a friend who has seen the tower, or null. */
  @org.jetbrains.annotations.Nullable
  public static Vec3 fireNear(ServerPlayer friend, double range) {
    if (!seesTower(friend)) return null;
    for (Quest quest : QUESTS.values()) {
      TangleFlame fire = quest.fire;
      if (fire != null && !fire.isRemoved() && fire.level() == friend.level()
              && fire.distanceToSqr(friend) < range * range) {
        return fire.position();
      }
    }
    return null;
  }

  /** Where the unclaimed memories lie while the quest is open. */
  static List<Vec3> lying(TangleState.Region region) {
    Quest quest = QUESTS.get(region.slot());
    return quest == null || quest.remembered ? List.of() : quest.memories.stream()
            .filter(m -> m.kind() == TangleFlame.MEMORY && m.carrier == null && !m.isRemoved())
            .map(net.minecraft.world.entity.Entity::position)
            .toList();
  }

  /** Whether a friend has an ember lit or carries a memory. */
  static boolean questing(ServerPlayer friend) {
    return EMBERS.containsKey(friend.getUUID())
            || QUESTS.values().stream().flatMap(q -> q.memories.stream())
            .anyMatch(m -> friend.getUUID().equals(m.carrier));
  }

  /** Plays a sound at the front of the lifted path as it unrolls from the tower. */
  private static void unroll(ServerLevel tangle, Quest quest, long now) {
    // The front of the path moves 1.6 blocks per tick. Twenty ticks in, it is 32 blocks along.
    double left = (now - quest.unrollAt) * UNROLL;
    for (int n = 1; n < quest.path.size(); n++) {
      left -= quest.path.get(n).distanceTo(quest.path.get(n - 1));
      if (left <= 0) {
        Vec3 at = quest.path.get(n);
        tangle.playSound(null, at.x, at.y + 1, at.z, PATH_UNROLL, SoundSource.BLOCKS,
                1.5F, 0.9F + 0.3F * n / quest.path.size());
        return;
      }
    }
    // Once the front has passed the last point, unrolling is marked done and no more sounds play.
    quest.unrollAt = -1;
  }

  /** Blocks per tick the path unrolls. */
  private static final double UNROLL = 1.6;

  /** The note a memory plays while it's still lying. */
  private static final SoundEvent MEMORY_HUM = sound("memory_hum");

  private static final SoundEvent TOWER_HUM = sound("tower_hum");
  private static final SoundEvent MEMORY_TAKE = sound("memory_take");
  private static final SoundEvent MEMORY_GIVE = sound("memory_give");
  private static final SoundEvent MEMORY_RISE = sound("memory_rise");
  private static final SoundEvent REMEMBERED = sound("remembered");
  private static final SoundEvent EMBER_TAKE = sound("ember_take");
  private static final SoundEvent PATH_UNROLL = sound("path_unroll");

  private static final int TOWER_HUM_EVERY = 160;
  private static final int MEMORY_HUM_EVERY = 220;

  private static SoundEvent sound(String name) {
    return SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle." + name));
  }

  /** Plays a sound only to the players the filter picks and who are within its range. */
  private static void friendSound(ServerLevel tangle, Vec3 at, SoundEvent sound,
                                  float volume, float pitch, java.util.function.Predicate<ServerPlayer> who) {
    // 16 blocks per unit of volume, at least 16
    double range = 16 * Math.max(1F, volume);
    for (ServerPlayer p : tangle.players()) {
      if (who.test(p) && p.distanceToSqr(at) < range * range)
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                Holder.direct(sound), SoundSource.PLAYERS, at.x, at.y, at.z, volume, pitch,
                tangle.getRandom().nextLong()), null);
    }
  }

  /** Memory sounds only for friends who have taken an ember. */
  static boolean seesMemories(ServerPlayer friend) {
    return EMBERED.contains(friend.getUUID());
  }

  /** Tower sounds only for friends who have been shown the tower. */
  static boolean seesTower(ServerPlayer friend) {
    return SEE_TOWER.contains(friend.getUUID());
  }

  /**
   * Petting an echo's pet, for a friend who has been inside long enough, shows the
   * tower the first time and points at it again after.
   */
  private static void echoPetted(ServerPlayer friend) {
    TangleState.Region region = TangleState.of(friend.server).regionAt(friend.getX());
    Long arrived = ARRIVED.get(friend.getUUID());
    long inside = arrived == null ? -1 : friend.server.getTickCount() - arrived;
    LOG.debug("{} petted an echo's pet, {} ticks inside", friend.getName().getString(), inside);
    // ARRIVED missing gives -1, which always fails the CHAOS check of 600 ticks inside.
    if (region == null || friend.getUUID().equals(region.owner()) || inside < CHAOS) return;
    if (SEE_TOWER.contains(friend.getUUID())) towerStar(friend, region);
    else seeTower(friend, region);
  }

  /**
   * Sleeping in the street, once the tower stands, takes a friend after a blink to the
   * square if they've seen the tower, or else to their spawn.
   */
  static void sleepInStreet(ServerPlayer friend, TangleState.Region region) {
    BlockPos spawn = TangleCopies.spawn(friend);
    // A friend who has not seen the tower needs a spawn to be sent to.
    if (TangleCopies.tower(region) == null || (spawn == null && !seesTower(friend))) return;
    Tangle.blink(friend, 30);
    // Acts halfway through the 30-tick blink, and only if the friend is still in the region.
    Tangle.later(friend.server, 15, () -> {
      if (!Tangle.isIn(friend, region)) return;
      dropHeld(friend); // carried memories stay behind
      if (seesTower(friend)) {
        TangleCopies.toSquare(friend, region);
      } else {
        friend.teleportTo(friend.serverLevel(), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                friend.getYRot(), 0);
      }
    });
  }

  /** Shows a friend the tower and the quest's flames, once. */
  private static void seeTower(ServerPlayer friend, TangleState.Region region) {
    BlockPos base = TangleCopies.tower(region);
    if (base == null || !SEE_TOWER.add(friend.getUUID())) return;
    TangleTower.show(friend, region);
    Quest quest = QUESTS.get(region.slot());
    if (quest != null) {
      for (TangleFlame flame : quest.flames()) TangleCopies.reveal(friend, flame);
    }
    towerStar(friend, region);
    friend.playNotifySound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
            net.minecraft.sounds.SoundSource.PLAYERS, 1, 1);
  }

  /** Points a friend at the top of the tower for a while. */
  private static void towerStar(ServerPlayer friend, TangleState.Region region) {
    BlockPos base = TangleCopies.tower(region);
    if (base == null) return;
    send(friend, new TangleEmberPayload(BEAM, 1F));
    Vec3 top = Vec3.atBottomCenterOf(base.above(13));
    send(friend, new TangleTargetPayload(true, (float) top.x, (float) top.y + 1, (float) top.z, 0xFFB347));
    Tangle.later(friend.server, BEAM, () -> {
      // Leaves the pointer alone if an ember lit since then owns it.
      if (!EMBERS.containsKey(friend.getUUID())) send(friend, new TangleTargetPayload(false, 0, 0, 0, 0));
    });
  }

  /** The leash warns a friend who wanders off, then sends the hunter past a second boundary. */
  private static void leash(ServerLevel tangle, TangleState.Region region, BlockPos base, long now) {
    for (ServerPlayer p : List.copyOf(tangle.players())) {
      // friends who haven't seen the tower are held closer
      boolean first = !seesTower(p);
      // Friends without a spawn, the lost one, and anyone inside the warning radius are skipped.
      if (TangleCopies.spawn(p) == null || p.getUUID().equals(region.owner()) || !Tangle.isIn(p, region)
              || p.blockPosition().closerThan(base, first ? LEASH_FIRST_WARN : LEASH_WARN)) continue;
      // Between the two radii only the heartbeat plays. Beyond the outer one the hunter is sent.
      if (p.blockPosition().closerThan(base, first ? LEASH_FIRST : LEASH)) {
        if (now % 40 == 0) p.playNotifySound(LEASH_WARNING, SoundSource.HOSTILE, 0.4F, 0.8F);
      } else {
        if (!TangleForgetting.leashed(p)) LOG.debug("leash hunter for {}", p.getName().getString());
        TangleForgetting.leash(tangle, region, p, Vec3.atBottomCenterOf(base));
      }
    }
  }

  /** Sends the hunter after a friend at once, without warning. */
  static boolean leashNow(ServerPlayer friend) {
    TangleState.Region region = TangleState.of(friend.server).regionAt(friend.getX());
    BlockPos base = region == null ? null : TangleCopies.tower(region);
    if (base == null || friend.getUUID().equals(region.owner())) return false;
    TangleForgetting.leash(friend.serverLevel(), region, friend, Vec3.atBottomCenterOf(base));
    return true;
  }

  /** Remembers the player's region at once. */
  static boolean rememberNow(ServerPlayer player) {
    TangleState.Region region = TangleState.of(player.server).regionAt(player.getX());
    Quest quest = region == null ? null : QUESTS.get(region.slot());
    if (quest == null || quest.remembered) return false;
    remember(quest, region, player.serverLevel());
    return true;
  }

  /** Everyone holding a lit ember is pointed at the nearest memory still lying. */
  private static void point(ServerLevel tangle, TangleState.Region region, Quest quest) {
    for (ServerPlayer p : tangle.players()) {
      if (!EMBERS.containsKey(p.getUUID()) || !Tangle.isIn(p, region)) continue;
      TangleFlame memory = quest.remembered ? null : quest.memories.stream()
              .filter(m -> m.kind() == TangleFlame.MEMORY && m.carrier == null && !m.isRemoved())
              .min(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(p)))
              .orElse(null);
      send(p, memory == null ? new TangleTargetPayload(false, 0, 0, 0, 0)
              : new TangleTargetPayload(true, (float) memory.getX(), (float) memory.getY() + 0.5F,
              (float) memory.getZ(), memory.color()));
    }
  }

  /**
   * Starts the ending once the lost one and every friend inside the region are
   * together in the real house.
   */
  private static void ending(ServerLevel tangle, TangleState.Region region, Quest quest, ServerPlayer lost, long now) {
    if (quest.endAt >= 0) return;
    // Checked every 10 ticks. It needs at least one friend, and every friend in the region must be
    // in the real house.
    if (now % 10 != 0 || !Tangle.inRealHouse(region, lost.blockPosition())) return;
    List<ServerPlayer> friends = tangle.players().stream()
            .filter(p -> p != lost && Tangle.isIn(p, region))
            .toList();
    if (friends.isEmpty() || !friends.stream().allMatch(p -> Tangle.inRealHouse(region, p.blockPosition()))) return;
    quest.endAt = now;
    for (ServerPlayer friend : friends) {
      TangleTogether.find(friend, lost);
      send(friend, new TangleMusicPayload(LOST_IN_MY_MIND, true));
    }
    send(lost, new TangleMusicPayload(LOST_IN_MY_MIND, true));
  }

  // =================================================================== the path

  /**
   * The walk home: from the tower along the street grid to the crossing nearest the
   * house, then square-on to the door.
   */
  static List<Vec3> route(TangleState.Region region, Vec3 from) {
    Vec3[] door = door(region);
    Vec3 out = door[1];
    // Each region sits 8192 blocks further along x per slot, so this is x within the region. For
    // example, slot 2 at x = 16400 gives 16. Then i0 = floor((16 - 12) / 24) = 0, on a grid of
    // crossings 24 blocks apart and offset by 12.
    double local = from.x - region.slot() * TangleLayout.REGION;
    // of the four street crossings around the start, the one closest to the door
    int i0 = (int) Math.floor((local - TangleLayout.CELL / 2.0) / TangleLayout.CELL);
    int j0 = (int) Math.floor((from.z - TangleLayout.CELL / 2.0) / TangleLayout.CELL);
    int i = i0, j = j0;
    double best = Double.MAX_VALUE;
    for (int di = 0; di <= 1; di++) for (int dj = 0; dj <= 1; dj++) {
      double d = Vec3.atBottomCenterOf(Tangle.streetCorner(region, i0 + di, j0 + dj)).distanceTo(out);
      if (d < best) { best = d; i = i0 + di; j = j0 + dj; }
    }
    double homeLocal = out.x - region.slot() * TangleLayout.REGION;
    // The target crossing index is 0 or -1, whichever lies on the same side of the region's origin
    // as the door's outside point.
    int ti = homeLocal >= 0 ? 0 : -1;
    int tj = out.z >= 0 ? 0 : -1;
    List<Vec3> corners = new java.util.ArrayList<>();
    double y = 64.05;
    corners.add(new Vec3(from.x, y, from.z));
    corners.add(Vec3.atBottomCenterOf(Tangle.streetCorner(region, i, j)).add(0, 0.05, 0));
    boolean alongI = true;
    while (i != ti || j != tj) {
      // Steps along i on alternate turns, and always once j is already level with the target;
      // otherwise along j. Because of this the walk zigzags one crossing at a time instead of
      // running one whole axis and then the other.
      if (alongI && i != ti || j == tj) i += Integer.signum(ti - i);
      else j += Integer.signum(tj - j);
      alongI = !alongI;
      corners.add(Vec3.atBottomCenterOf(Tangle.streetCorner(region, i, j)).add(0, 0.05, 0));
    }
    // the last corner-to-door leg is an L lined up with the way the door faces
    Vec3 corner = corners.get(corners.size() - 1);
    // The last leg runs across the door's facing axis first, so the final straight stretch meets
    // the door head-on.
    boolean doorFacesZ = Math.abs(door[1].z - door[0].z) > Math.abs(door[1].x - door[0].x);
    corners.add(doorFacesZ ? new Vec3(out.x, y, corner.z) : new Vec3(corner.x, y, out.z));
    corners.add(new Vec3(out.x, y, out.z));
    // The path ends on the inside point of the door, past the threshold.
    corners.add(new Vec3(door[0].x, y, door[0].z));
    return walked(straight(corners));
  }

  /**
   * Collinear corners and backtracking spurs collapse to their endpoints, so the
   * smoothing afterwards only rounds real turns.
   */
  private static List<Vec3> straight(List<Vec3> corners) {
    List<Vec3> out = new java.util.ArrayList<>(corners);
    boolean changed = true;
    while (changed) {
      changed = false;
      for (int n = 1; n + 1 < out.size(); n++) {
        Vec3 in = out.get(n).subtract(out.get(n - 1));
        Vec3 next = out.get(n + 1).subtract(out.get(n));
        // A middle point is dropped when either leg beside it is shorter than 0.01 blocks, or when
        // the way turns back on itself (negative dot product). Right-angle turns, with a dot
        // product of 0, are kept. The scan restarts after every removal.
        if (in.lengthSqr() < 1e-4 || next.lengthSqr() < 1e-4 || in.dot(next) < 0.0) {
          out.remove(n);
          changed = true;
          break;
        }
      }
    }
    return out;
  }

  /** Just outside the tower, on the side facing the house door. */
  private static Vec3 towerDoor(TangleState.Region region, BlockPos base) {
    Vec3 to = door(region)[1].subtract(Vec3.atBottomCenterOf(base));
    // Picks the side whose axis points most toward the door. Ties go to north or south. The point
    // sits 4 blocks out from the base.
    Direction side = Math.abs(to.x) > Math.abs(to.z)
            ? (to.x > 0 ? Direction.EAST : Direction.WEST)
            : (to.z > 0 ? Direction.SOUTH : Direction.NORTH);
    return Vec3.atBottomCenterOf(base.relative(side, 4));
  }

  /** Rounds the corners and samples about a block apart, with a slight weave. */
  private static List<Vec3> walked(List<Vec3> corners) {
    List<Vec3> smooth = corners;
    // Each pass doubles the point count, because it keeps both ends and adds two points per leg.
    // Five corners become 10, then 20.
    for (int pass = 0; pass < 2; pass++) smooth = chaikin(smooth);
    List<Vec3> points = new java.util.ArrayList<>();
    double walked = 0;
    for (int n = 0; n + 1 < smooth.size(); n++) {
      Vec3 a = smooth.get(n), b = smooth.get(n + 1);
      double length = a.distanceTo(b);
      Vec3 side = new Vec3(b.z - a.z, 0, a.x - b.x).normalize();
      // One point per whole block of each leg. A zero-length leg adds none.
      for (double d = 0; d < length; d++) {
        // The weave is at most 0.35 + 0.15 = 0.5 blocks to either side. It runs on the total
        // distance walked, so it carries on smoothly across legs.
        double wobble = 0.35 * Math.sin((walked + d) * 0.23) + 0.15 * Math.sin((walked + d) * 0.61);
        points.add(a.lerp(b, d / Math.max(length, 1e-6)).add(side.scale(wobble)));
      }
      walked += length;
    }
    // The exact last point is added, because the loop above stops short of each leg's end.
    points.add(smooth.get(smooth.size() - 1));
    return points;
  }

  /** One pass of corner-cutting. */
  private static List<Vec3> chaikin(List<Vec3> line) {
    List<Vec3> out = new java.util.ArrayList<>();
    // The first and last points are kept, so the smoothed way still starts at the tower and ends
    // at the door.
    out.add(line.get(0));
    for (int n = 0; n + 1 < line.size(); n++) {
      Vec3 a = line.get(n), b = line.get(n + 1);
      out.add(a.lerp(b, 0.25));
      out.add(a.lerp(b, 0.75));
    }
    out.add(line.get(line.size() - 1));
    return out;
  }

  /**
   * The inside and outside points of the house door, measured from the built house.
   * Only kept once the world is there to measure.
   */
  private static Vec3[] door(TangleState.Region region) {
    Vec3[] known = DOORS.get(region.slot());
    if (known != null) return known;
    Vec3[] found = findDoor(region);
    // Only cached once a tick has seen the Tangle level. Before that the fallback door is returned
    // but not kept, so a later call measures the real house.
    if (tangleWorld != null) DOORS.put(region.slot(), found);
    return found;
  }

  private static Vec3[] findDoor(TangleState.Region region) {
    BlockPos corner = TangleLayout.corner(region.slot(), region.seed(), 0, 0);
    BlockPos center = TangleLayout.cellCenter(region.slot(), region.seed(), 0, 0);
    ServerLevel tangle = tangleWorld;
    if (tangle != null) {
      // Scans the 17 by 17 lot of cell (0, 0) from y 64 to 77, and takes the first lower door half
      // found.
      for (int y = 64; y < 78; y++) for (int x = 0; x < 17; x++) for (int z = 0; z < 17; z++) {
        BlockPos pos = corner.offset(x, 0, z).atY(y);
        BlockState state = tangle.getBlockState(pos);
        if (!(state.getBlock() instanceof DoorBlock) || state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
        Direction facing = state.getValue(DoorBlock.FACING);
        BlockPos a = pos.relative(facing), b = pos.relative(facing.getOpposite());
        boolean aOut = !Tangle.inRealHouse(region, a);
        BlockPos outside = aOut ? a : b, inside = aOut ? b : a;
        // both sides inside the house: the side farther from the centre counts as outside
        if (Tangle.inRealHouse(region, outside) && Tangle.inRealHouse(region, inside)) {
          boolean aFar = a.distSqr(center) > b.distSqr(center);
          outside = aFar ? a : b;
          inside = aFar ? b : a;
        }
        Vec3 out = Vec3.atBottomCenterOf(outside), in = Vec3.atBottomCenterOf(inside);
        // The outside point is pushed a further 1.5 blocks out, along the line from inside to
        // outside.
        return new Vec3[]{in, out.add(out.subtract(in).normalize().scale(1.5))};
      }
    }
    // no built door found: assume one at the south edge of the lot, in line with the centre
    Vec3 in = new Vec3(center.getX() + 0.5, 64, corner.getZ() + 17 - 1.5);
    return new Vec3[]{in, in.add(0, 0, 3)};
  }

  /** Horizontal distance to the nearest point of the path. */
  static double distanceTo(List<Vec3> path, Vec3 pos) {
    double best = Double.MAX_VALUE;
    for (Vec3 p : path) best = Math.min(best, (p.x - pos.x) * (p.x - pos.x) + (p.z - pos.z) * (p.z - pos.z));
    return Math.sqrt(best);
  }

  /** Lets go of every memory the friend carries. */
  static void dropHeld(ServerPlayer friend) {
    for (Quest quest : QUESTS.values()) {
      for (TangleFlame memory : quest.memories) {
        if (friend.getUUID().equals(memory.carrier)) memory.carrier = null;
      }
    }
  }

  /** A Tangle forgotten: its quest, tower and door go with it. */
  static void forget(TangleState.Region region) {
    Quest quest = QUESTS.remove(region.slot());
    if (quest != null) end(quest);
    TangleTower.forget(region.slot());
    DOORS.remove(region.slot());
  }

  private static void end(Quest quest) {
    quest.memories.forEach(Entity::discard);
    quest.memories.clear();
    if (quest.fire != null) quest.fire.discard();
    if (quest.beacon != null) quest.beacon.discard();
  }

  /** Forgets everything the quest knew about a player. */
  static void strip(ServerPlayer player) {
    dropHeld(player);
    EMBERS.remove(player.getUUID());
    AT_TOWER.remove(player.getUUID());
    SEE_TOWER.remove(player.getUUID());
    EMBERED.remove(player.getUUID());
    ARRIVED.remove(player.getUUID());
    TOUCHED.remove(player.getUUID());
  }

  private static Quest quest(TangleState.Region region) {
    return QUESTS.computeIfAbsent(region.slot(), s -> new Quest(region.owner()));
  }

  /**
   * Lays memories in cells a few steps out from the tower's cell, or from the lost
   * one's cell while there is no tower, never more free at once than there are friends.
   */
  private static void layMemories(ServerLevel tangle, TangleState.Region region, ServerPlayer lost, Quest quest) {
    RandomSource random = tangle.getRandom();
    int[] tower = TangleCopies.towerCell(region);
    int ci = tower != null ? tower[0] : TangleLayout.cellI(region.slot(), lost.getX());
    int cj = tower != null ? tower[1] : TangleLayout.cellJ(lost.getZ());
    // At least 1, so the lost one alone still gets a memory.
    long friends = Math.max(1, tangle.players().stream()
            .filter(p -> Tangle.isIn(p, region) && !p.getUUID().equals(region.owner())).count());
    for (int tries = 0; lying(quest) + quest.given < quest.needed && free(quest) < friends
            && tries < quest.needed * 40; tries++) {
      double angle = random.nextDouble() * Math.PI * 2;
      // bigger groups get memories farther out, by up to two more cells
      int min = MEMORY_MIN_CELLS + (quest.friends >= 3 ? 1 : 0);
      int max = MEMORY_MAX_CELLS + Math.min(2, quest.friends - 1);
      int cells = min + random.nextInt(max - min + 1);
      int i = ci + (int) Math.round(Math.cos(angle) * cells), j = cj + (int) Math.round(Math.sin(angle) * cells);
      // Never in cell (0, 0), the centre cell, or a cell that has already held a memory. Cells are
      // never freed, so memories laid again go somewhere new.
      if ((i == 0 && j == 0) || (i == ci && j == cj) || quest.cells.contains(TangleLayout.key(i, j))) continue;
      // The cell is built before spot() searches it.
      Tangle.build(tangle, region, i, j);
      BlockPos spot = spot(tangle, TangleLayout.corner(region.slot(), region.seed(), i, j), random);
      if (spot == null) continue;
      // colour follows how many were laid, not how many are left
      int color = COLORS[quest.laid % COLORS.length];
      quest.memories.add(flame(tangle, quest, TangleFlame.MEMORY, color, 0.9F,
              Vec3.atBottomCenterOf(spot).add(0, 0.5, 0)));
      quest.cells.add(TangleLayout.key(i, j));
      quest.laid++;
    }
    LOG.debug("memories for {}: {} lying, {} back, {} needed",
            lost.getName().getString(), lying(quest), quest.given, quest.needed);
  }

  /** Laid and nobody's carrying them yet. */
  private static int free(Quest quest) {
    return (int) quest.memories.stream()
            .filter(m -> m.kind() == TangleFlame.MEMORY && m.carrier == null && !m.isRemoved())
            .count();
  }

  /** Still missing, including the ones being carried home right now. */
  private static int lying(Quest quest) {
    return (int) quest.memories.stream()
            .filter(m -> m.kind() == TangleFlame.MEMORY && !m.isRemoved())
            .count();
  }

  private static TangleFlame flame(ServerLevel tangle, Quest quest, int kind, int color, float size, Vec3 at) {
    TangleFlame flame = new TangleFlame(MindworksDementia.TANGLE_FLAME, tangle);
    flame.set(kind, color, size);
    flame.owner = quest.lost;
    flame.origin = at;
    flame.setPos(at);
    tangle.addFreshEntity(flame);
    return flame;
  }

  private static @org.jetbrains.annotations.Nullable BlockPos spot(ServerLevel tangle, BlockPos corner, RandomSource random) {
    for (int tries = 0; tries < 24; tries++) {
      // x and z run from 2 to 14 blocks in from the cell corner, which keeps the spot off the cell
      // edges.
      int x = corner.getX() + 2 + random.nextInt(13);
      int z = corner.getZ() + 2 + random.nextInt(13);
      for (int y = 64; y < 64 + 11; y++) {
        BlockPos pos = new BlockPos(x, y, z);
        // Needs two air blocks above something with collision. Gives up after 24 columns, and the
        // caller then skips the cell.
        if (tangle.getBlockState(pos).isAir() && tangle.getBlockState(pos.above()).isAir()
                && !tangle.getBlockState(pos.below()).getCollisionShape(tangle, pos.below()).isEmpty()) {
          return pos;
        }
      }
    }
    return null;
  }

  private static BlockState glass(int color) {
    for (int n = 0; n < COLORS.length; n++) if (COLORS[n] == color) return GLASS[n];
    // A colour not in COLORS stains white.
    return Blocks.WHITE_STAINED_GLASS.defaultBlockState();
  }

  private static final class Quest {
    final java.util.UUID lost;
    final List<TangleFlame> memories = new java.util.ArrayList<>();
    /**
     * Cells that have held a memory, keyed by TangleLayout.key.
     */
    final Set<Long> cells = new java.util.HashSet<>();
    @org.jetbrains.annotations.Nullable TangleFlame fire;
    @org.jetbrains.annotations.Nullable TangleFlame beacon;
    /**
     * Every memory ever laid, which drives the colour cycle.
     */
    int laid;
    int needed = FEW;
    int friends = 1;
    int given;
    boolean remembered;
    List<Vec3> path = List.of();
    /**
     * -1 until the ending starts.
     */
    long endAt = -1;
    /**
     * -1 before remembering and again once unrolling is done.
     */
    long unrollAt = -1;

    Quest(java.util.UUID lost) {
      this.lost = lost;
    }

    /** The memories, the fire and the beacon. */
    List<TangleFlame> flames() {
      List<TangleFlame> all = new java.util.ArrayList<>(memories);
      if (fire != null) all.add(fire);
      if (beacon != null) all.add(beacon);
      return all;
    }
  }
}
