/*
 * Sets up the dementia illness and its Tangle content on the server side. Class loading runs the
 * static parts in text order: it registers the Tangle chunk generator codec, builds the illness
 * object and registers six entity types. Fabric then calls onInitialize, which can therefore rely
 * on every static field being set. It registers optional voice commands, the illness, two secret
 * songs, default attributes and the network payload types, and then starts the ghost tree grower
 * and the Tangle helpers.
 */
package dev.qualeza.mindworks.dementia;

import dev.qualeza.mindworks.anchor.Songs;
import dev.qualeza.mindworks.api.Illness;
import dev.qualeza.mindworks.api.Illnesses;
import dev.qualeza.mindworks.dementia.net.GhostTreeAskPayload;
import dev.qualeza.mindworks.dementia.net.GhostTreePayload;
import dev.qualeza.mindworks.dementia.net.TangleApartPayload;
import dev.qualeza.mindworks.dementia.net.TangleBlinkPayload;
import dev.qualeza.mindworks.dementia.net.TangleEchoPetPayload;
import dev.qualeza.mindworks.dementia.net.TangleEmberPayload;
import dev.qualeza.mindworks.dementia.net.TangleFollowAskPayload;
import dev.qualeza.mindworks.dementia.net.TangleFollowPayload;
import dev.qualeza.mindworks.dementia.net.TangleHoldPayload;
import dev.qualeza.mindworks.dementia.net.TangleHomePayload;
import dev.qualeza.mindworks.dementia.net.TangleMusicPayload;
import dev.qualeza.mindworks.dementia.net.TangleNoticePayload;
import dev.qualeza.mindworks.dementia.net.TangleOpenCellPayload;
import dev.qualeza.mindworks.dementia.net.TanglePathPayload;
import dev.qualeza.mindworks.dementia.net.TangleRegionPayload;
import dev.qualeza.mindworks.dementia.net.TangleSongPayload;
import dev.qualeza.mindworks.dementia.net.TangleTargetPayload;
import dev.qualeza.mindworks.dementia.net.TangleWayPayload;
import dev.qualeza.mindworks.dementia.tangle.LostCopy;
import dev.qualeza.mindworks.dementia.tangle.NightEntry;
import dev.qualeza.mindworks.dementia.tangle.SleepingBody;
import dev.qualeza.mindworks.dementia.tangle.Tangle;
import dev.qualeza.mindworks.dementia.tangle.TangleChunkGenerator;
import dev.qualeza.mindworks.dementia.tangle.TangleFlame;
import dev.qualeza.mindworks.dementia.tangle.TangleGuide;
import dev.qualeza.mindworks.dementia.tangle.TangleHunter;
import dev.qualeza.mindworks.dementia.voice.MindworksVoice;
import dev.qualeza.mindworks.entity.ShadowEntity;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class MindworksDementia implements ModInitializer {
  /**
   * Namespace shared by every id built in this class, from the illness and songs to the entities,
   * payloads' sounds and the Tangle dimension.
   */
  public final static String MOD_ID = "mindworks_dementia";

  /** The id the illness is registered under. */
  public static final ResourceLocation ILLNESS_ID =
      ResourceLocation.fromNamespaceAndPath(MOD_ID, "dementia");

  @Override
  public void onInitialize() {
    // Voice commands are added only when the voicechat mod is loaded, so MindworksVoice stays
    // untouched when that mod is absent.
    if (FabricLoader.getInstance().isModLoaded("voicechat")) MindworksVoice.registerCommands();
    // DEMENTIA is a static field, so it is already built when this runs, even though it appears
    // further down.
    Illnesses.register(DEMENTIA);

    /// Secret songs: id, title and sound event
    Songs.registerSecret(
        ResourceLocation.fromNamespaceAndPath(MOD_ID, "poison_crystal"),
        "Poison Crystal",
        ResourceLocation.fromNamespaceAndPath(MOD_ID, "music.poison_crystal"));
    // Each secret song pairs its own id with a sound event id under the same namespace, prefixed
    // by music.
    Songs.registerSecret(
        ResourceLocation.fromNamespaceAndPath(MOD_ID, "lost_in_my_mind"),
        "Lost in my Mind",
        ResourceLocation.fromNamespaceAndPath(MOD_ID, "music.lost_in_my_mind"));

    // Living entity types need a default attribute set before they can spawn, so these four
    // mob-based types each get the plain mob attributes; the types are registered during class
    // loading, before this line.
    FabricDefaultAttributeRegistry.register(ECHO, Mob.createMobAttributes());
    FabricDefaultAttributeRegistry.register(TANGLE_ECHO, Mob.createMobAttributes());
    FabricDefaultAttributeRegistry.register(SLEEPING_BODY, Mob.createMobAttributes());
    FabricDefaultAttributeRegistry.register(LOST_COPY, Mob.createMobAttributes());

    // playS2C registers payloads the server sends to the client, and playC2S those the client
    // sends to the server; each pairs an id with the codec that writes and reads it.
    PayloadTypeRegistry.playS2C().register(TangleRegionPayload.ID, TangleRegionPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleNoticePayload.ID, TangleNoticePayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleBlinkPayload.ID, TangleBlinkPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleApartPayload.ID, TangleApartPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleEmberPayload.ID, TangleEmberPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleMusicPayload.ID, TangleMusicPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleTargetPayload.ID, TangleTargetPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleOpenCellPayload.ID, TangleOpenCellPayload.CODEC);
    // Echo pet, hold and follow are the three Tangle payloads that travel from client to server;
    // the follow ask goes the other way.
    PayloadTypeRegistry.playC2S().register(TangleEchoPetPayload.ID, TangleEchoPetPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleWayPayload.ID, TangleWayPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleSongPayload.ID, TangleSongPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleHomePayload.ID, TangleHomePayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TanglePathPayload.ID, TanglePathPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TangleFollowAskPayload.ID, TangleFollowAskPayload.CODEC);
    PayloadTypeRegistry.playC2S().register(TangleHoldPayload.ID, TangleHoldPayload.CODEC);
    PayloadTypeRegistry.playC2S().register(TangleFollowPayload.ID, TangleFollowPayload.CODEC);
    // The ghost tree ask and reply form a pair: the client sends the base position, and the server
    // answers that player alone with the tree's positions and block ids.
    PayloadTypeRegistry.playC2S().register(GhostTreeAskPayload.ID, GhostTreeAskPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(GhostTreePayload.ID, GhostTreePayload.CODEC);
    // Must follow the two ghost tree registrations above, because the receiver it installs for the
    // ask payload needs that payload type already known to Fabric.
    GhostTreeGrower.init();

    // The Tangle helpers start last, once every payload type above is registered.
    Tangle.init();
    NightEntry.init();
    TangleGuide.init();
  }

  /** The illness's drift rate. */
  public static final float DRIFT = 0.0005F;

  /** How much relief an anchor gives. */
  public static final float ANCHOR_RELIEF = 0.004F;

  /** The illness's retention factor. */
  public static final float RETENTION = 0.6F;

  static {
    // Registers the codec of the Tangle chunk generator under the id mindworks_dementia:tangle,
    // which lets dimension data name this generator type; the path matches the TANGLE dimension
    // key below.
    Registry.register(BuiltInRegistries.CHUNK_GENERATOR,
        ResourceLocation.fromNamespaceAndPath(MOD_ID, "tangle"), TangleChunkGenerator.CODEC);
  }

  /// Key of the Tangle dimension
  public static final ResourceKey<Level> TANGLE =
      ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(MOD_ID, "tangle"));

  /**
   * The illness handed to Illnesses.register; each method returns one of the constants above, so
   * changing a rate means changing that constant.
   */
  public static final Illness DEMENTIA = new Illness() {
    @Override
    public ResourceLocation id() {
      return ILLNESS_ID;
    }

    @Override
    public float drift() {
      return DRIFT;
    }

    @Override
    public float anchorRelief() {
      return ANCHOR_RELIEF;
    }

    @Override
    public float retention() {
      return RETENTION;
    }
  };

  /** The echo entity; never saved, not summonable, not tracked by clients. */
  public static final EntityType<ShadowEntity> ECHO = Registry.register(
      BuiltInRegistries.ENTITY_TYPE,
      ResourceLocation.fromNamespaceAndPath(MOD_ID, "echo"),
      EntityType.Builder.of(ShadowEntity::new, MobCategory.MISC)
          .sized(0.6F, 1.8F)
          .noSave()
          .noSummon()
          .clientTrackingRange(0)
          .build(ResourceLocation.fromNamespaceAndPath(MOD_ID, "echo").toString()));

  /// The echo used inside the Tangle
  public static final EntityType<ShadowEntity> TANGLE_ECHO = Registry.register(
      BuiltInRegistries.ENTITY_TYPE,
      ResourceLocation.fromNamespaceAndPath(MOD_ID, "tangle_echo"),
      EntityType.Builder.of(ShadowEntity::new, MobCategory.MISC)
          .sized(0.6F, 1.8F)
          .noSave()
          .noSummon()
          .clientTrackingRange(0)
          .build(ResourceLocation.fromNamespaceAndPath(MOD_ID, "tangle_echo").toString()));

  /**
   * Wider than tall at 1.5 by 0.6, like a body lying down. Unlike the echoes, it keeps the
   * builder's default tracking range, so clients do see it; noSave and noSummon keep it out of
   * saved chunks and off the summon command.
   */
  public static final EntityType<SleepingBody> SLEEPING_BODY = Registry.register(
      BuiltInRegistries.ENTITY_TYPE,
      ResourceLocation.fromNamespaceAndPath(MOD_ID, "sleeping_body"),
      EntityType.Builder.of(SleepingBody::new, MobCategory.MISC)
          .sized(1.5F, 0.6F)
          .noSave()
          .noSummon()
          .build(ResourceLocation.fromNamespaceAndPath(MOD_ID, "sleeping_body").toString()));

  /**
   * Uses the same 0.6 by 1.8 size as the echoes, but, like the sleeping body, it keeps the default
   * tracking range so clients can see it.
   */
  public static final EntityType<LostCopy> LOST_COPY = Registry.register(
      BuiltInRegistries.ENTITY_TYPE,
      ResourceLocation.fromNamespaceAndPath(MOD_ID, "lost_copy"),
      EntityType.Builder.of(LostCopy::new, MobCategory.MISC)
          .sized(0.6F, 1.8F)
          .noSave()
          .noSummon()
          .build(ResourceLocation.fromNamespaceAndPath(MOD_ID, "lost_copy").toString()));

  /**
   * Clients within 8 chunks track the flame, and an update interval of 1 sends its movement every
   * tick, which keeps its motion smooth on the client.
   */
  public static final EntityType<TangleFlame> TANGLE_FLAME = Registry.register(
      BuiltInRegistries.ENTITY_TYPE,
      ResourceLocation.fromNamespaceAndPath(MOD_ID, "tangle_flame"),
      EntityType.Builder.of(TangleFlame::new, MobCategory.MISC)
          .sized(0.7F, 1.0F)
          .clientTrackingRange(8)
          .updateInterval(1)
          .noSave()
          .noSummon()
          .build(ResourceLocation.fromNamespaceAndPath(MOD_ID, "tangle_flame").toString()));

  /**
   * The hunter is tall at 2.6 blocks and is tracked within 8 chunks. Its updates go out every
   * second tick, half as often as the flame's.
   */
  public static final EntityType<TangleHunter> TANGLE_HUNTER = Registry.register(
      BuiltInRegistries.ENTITY_TYPE,
      ResourceLocation.fromNamespaceAndPath(MOD_ID, "tangle_hunter"),
      EntityType.Builder.of(TangleHunter::new, MobCategory.MISC)
          .sized(0.8F, 2.6F)
          .clientTrackingRange(8)
          .updateInterval(2)
          .noSave()
          .noSummon()
          .build(ResourceLocation.fromNamespaceAndPath(MOD_ID, "tangle_hunter").toString()));
}
