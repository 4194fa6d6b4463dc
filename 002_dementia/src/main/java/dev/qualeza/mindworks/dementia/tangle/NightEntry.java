package dev.qualeza.mindworks.dementia.tangle;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.net.TangleFollowAskPayload;
import dev.qualeza.mindworks.dementia.net.TangleFollowPayload;
import dev.qualeza.mindworks.state.MindState;
import dev.qualeza.mindworks.state.MindStates;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/// Night entry: a player falling asleep in their own bed may be taken into the Tangle,
/// leaving a sleeping body in the bed that others can use to follow them.
public final class NightEntry {

    /// The dementia severity that arms entry.
    static final float SEVERITY = 0.95F;

    private static final int CHANCE = 3; // one in three, once every other gate holds
    private static final long COOLDOWN = 72_000L; // three in-game days

    private static final int FALL_ASLEEP = 60; // 3 seconds after lying down
    /**
     * Other sleepers are woken only if their bed is strictly closer than this many blocks to the
     * body's bed.
     */
    private static final double WAKE_RANGE = 24.0;
    private static final int WINDOW = 2400; // ticks during which others may follow

    // ticks between the bed's particle marks
    private static final int MARK_EVERY = 10;

    // ticks within which a second click confirms following
    private static final int CONFIRM_TICKS = 200;
    /**
     * A prompt answer counts only while the visitor stands strictly closer than this many blocks
     * to the bed.
     */
    private static final double FOLLOW_REACH = 8.0;

    /// One chunk region around a sleeping body, kept loaded while the episode lasts.
    private static final TicketType<ChunkPos> BODY_TICKET = TicketType.create(
            "mindworks_sleeping_body", Comparator.comparingLong(ChunkPos::toLong), 40);

    /**
     * One episode per owner, keyed by the owner's id. An entry whose body is gone stays with its
     * window closed, so the owner's leave or disconnect still ends it and sends visitors back.
     */
    private static final Map<UUID, Episode> EPISODES = new HashMap<>();
    private static final Map<UUID, Long> FALLING = new HashMap<>(); // owner -> fall-asleep deadline
    /**
     * Written on each bed use and consumed by the next sleep start, so a flag never carries over
     * to a later night.
     */
    private static final Map<UUID, Boolean> OWN_BED = new HashMap<>();
    private static final Map<UUID, Long> TOLD_AT = new HashMap<>(); // visitor -> when the follow-confirm was shown
    /**
     * One-shot: a forced mark is used up by the next sleep start.
     */
    private static final Set<UUID> FORCED = new HashSet<>();

    private NightEntry() {
    }

    public static void init() {
        // Disconnecting cancels a pending entry and ends the player's episode.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            FALLING.remove(handler.player.getUUID());
            if (EPISODES.containsKey(handler.player.getUUID())) {
                end(server, handler.player);
            }
        });
        // These maps are static and outlive a server within the same process, so each start begins
        // with them empty.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            EPISODES.clear();
            FALLING.clear();
            OWN_BED.clear();
            TOLD_AT.clear();
            FORCED.clear();
        });

        // Records whether the bed being slept in is the player's own spawn bed.
        EntitySleepEvents.ALLOW_SETTING_SPAWN.register((player, pos) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                OWN_BED.put(serverPlayer.getUUID(),
                        pos.equals(serverPlayer.getRespawnPosition())
                                && serverPlayer.getRespawnDimension() == serverPlayer.level().dimension());
            }
            // Only observes; it never vetoes setting the spawn point.
            return true;
        });

        // The chance rolls when sleep starts; entry follows a few seconds later.
        EntitySleepEvents.START_SLEEPING.register((entity, pos) -> {
            if (entity instanceof ServerPlayer player && mayBeTaken(player)) {
                // The deadline is in server ticks, which start at zero with each server. The maps
                // are cleared on start, so old deadlines never meet the new count. The cooldown
                // uses saved overworld game time instead.
                FALLING.put(player.getUUID(), player.server.getTickCount() + (long) FALL_ASLEEP);
                Tangle.prepare(player);
            }
        });

        // A visitor's answer to the follow prompt.
        ServerPlayNetworking.registerGlobalReceiver(TangleFollowPayload.ID,
                (payload, context) -> follow(context.player(), payload.lost(), payload.never()));

        // Using the bed a sleeping body lies in is how others reach the sleeper.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!(world instanceof ServerLevel level)) {
                return InteractionResult.PASS;
            }
            SleepingBody body = bodyIn(hit.getBlockPos());
            if (body != null && player instanceof ServerPlayer user) {
                use(user, body);
                // SUCCESS stops the bed's own use from running for this click.
                return InteractionResult.SUCCESS;
            }
            // a bed whose sleeper is gone stays occupied in the world — free it so the player
            // can lie down at all
            freeStuckBed(level, hit.getBlockPos());
            return InteractionResult.PASS;
        });

        ServerTickEvents.END_SERVER_TICK.register(NightEntry::tick);
    }

    /// Marks this player's next sleep for entry, skipping every gate.
    public static void force(ServerPlayer player) {
        FORCED.add(player.getUUID());
    }

    /// Whether a player falling asleep is taken; the own-bed flag is consumed either way.
    private static boolean mayBeTaken(ServerPlayer player) {
        // Taken before the forced check so a forced entry still clears the flag.
        boolean own = Boolean.TRUE.equals(OWN_BED.remove(player.getUUID()));
        if (FORCED.remove(player.getUUID())) {
            return true;
        }
        MindState state = MindStates.of(player);
        // Same clock as the stored last night. For example, a night stamped at 10_000 opens again
        // at 82_000.
        long now = player.server.overworld().getGameTime();
        long last = TangleState.of(player.server).lastNight(player.getUUID());
        return own
                && player.level().dimension() == Level.OVERWORLD
                && state.consents(MindworksDementia.ILLNESS_ID)
                && !MindStates.isPaused(player)
                && state.severity(MindworksDementia.ILLNESS_ID) >= SEVERITY
                && player.getHealth() >= player.getMaxHealth() / 2.0F
                && !player.isOnFire()
                && (last == Long.MIN_VALUE || now - last >= COOLDOWN)
                && player.getRandom().nextInt(CHANCE) == 0;
    }

    private static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, Long>> falling = FALLING.entrySet().iterator();
        while (falling.hasNext()) {
            var entry = falling.next();
            if (entry.getValue() > now) {
                continue;
            }
            // Removed whether or not entry happens: a player who woke before the deadline is
            // simply not taken.
            falling.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.isSleeping()) {
                takeIn(player);
            }
        }
        // An episode whose body is gone or no longer sleeping loses its body and bed, and its
        // follow window closes.
        for (var entry : List.copyOf(EPISODES.entrySet())) {
            Episode episode = entry.getValue();
            SleepingBody body = episode.body();
            if (episode.until() == 0L) {
                continue; // already closed; its bed was freed once and may now hold another sleeper
            }
            if (body.isRemoved() || !body.isSleeping()) {
                body.discard();
                freeBed(server.overworld(), episode.bed());
                // Kept with until 0 rather than removed. Server ticks are past 0, so the follow
                // window is closed, yet end() still finds the episode.
                EPISODES.put(entry.getKey(), new Episode(body, episode.bed(), 0L));
            } else {
                // The ticket lasts 40 ticks, so renewing every 20 keeps it alive with room to
                // spare. Once renewal stops, it lapses by itself.
                if (now % 20L == 0L) {
                    // keep the body's chunks loaded while the episode lasts
                    ChunkPos chunk = new ChunkPos(episode.bed());
                    server.overworld().getChunkSource().addRegionTicket(BODY_TICKET, chunk, 1, chunk);
                }
                // the bed marks itself for as long as the follow window is open
                if (now % MARK_EVERY == 0L && now <= episode.until()) {
                    mark(server.overworld(), body);
                }
            }
        }
    }

    private static void takeIn(ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        // Empty once the player has woken, in which case nothing happens.
        BlockPos bed = player.getSleepingPos().orElse(null);
        if (bed == null) {
            return;
        }
        player.stopSleepInBed(false, true);
        world.getChunkSource().move(player);
        // Stamped before the body is made, so the cooldown holds even if creating the body fails.
        TangleState.of(player.server).setLastNight(player.getUUID(), player.server.overworld().getGameTime());

        Tangle.enter(player);

        SleepingBody body = MindworksDementia.SLEEPING_BODY.create(world);
        if (body == null) {
            return;
        }
        body.setOwner(player.getUUID());
        body.startSleeping(bed);
        world.addFreshEntity(body);
        // The sleeping position is the bed's head, and later lookups compare against it with
        // equals. Window example: taken at tick 5000, following is possible through tick 7400.
        EPISODES.put(player.getUUID(), new Episode(body, bed.immutable(),
                player.server.getTickCount() + WINDOW));

        // If the player shares their state, nearby sleepers are woken and told why.
        if (!MindStates.of(player).shares()) {
            return;
        }
        Component lost = Component.translatable("mindworks_dementia.tangle.lost_tonight", player.getDisplayName());
        for (ServerPlayer friend : List.copyOf(world.players())) {
            if (friend != player && friend.isSleeping()
                    && friend.getSleepingPos().filter(pos -> pos.closerThan(bed, WAKE_RANGE)).isPresent()) {
                friend.stopSleepInBed(false, true);
                friend.displayClientMessage(lost, true);
            }
        }
    }

    /// A faint pulse of particles above the sleeping body.
    private static void mark(ServerLevel world, SleepingBody body) {
        // Two particles, 1.2 blocks above the body, spread 0.4 horizontally and 0.3 vertically.
        world.sendParticles(ParticleTypes.END_ROD, body.getX(), body.getY() + 1.2, body.getZ(),
                2, 0.4, 0.3, 0.4, 0.01);
    }

    @Nullable
    private static SleepingBody bodyIn(BlockPos pos) {
        for (Episode episode : EPISODES.values()) {
            // Matches the stored head block, or any bed block one step away along any axis, which
            // covers the foot. Only a live, still-sleeping body counts.
            if (!episode.body().isRemoved() && episode.body().isSleeping()
                    && (episode.bed().equals(pos)
                    || episode.bed().distManhattan(pos) == 1
                    && episode.body().level().getBlockState(pos).getBlock() instanceof BedBlock)) {
                return episode.body();
            }
        }
        return null;
    }

    /// Using a sleeping body's bed: while the follow window is open and someone is lost inside,
    /// a player not yet told is asked first (by client prompt, or by a second click), and then
    /// follows the sleeper in.
    static void use(ServerPlayer player, SleepingBody body) {
        UUID owner = body.getOwner().orElse(null);
        Episode episode = owner == null ? null : EPISODES.get(owner);
        TangleState state = TangleState.of(player.server);
        TangleState.Region region = owner == null ? null : state.region(owner);
        ServerPlayer lost = region == null ? null : Tangle.lostInside(player.server, region);
        // Every case where following is impossible gets the same message: no owner, no episode,
        // nobody lost inside, or the window closed.
        if (episode == null || lost == null || player.server.getTickCount() > episode.until()) {
            ServerPlayer sleeper = owner == null ? null : player.server.getPlayerList().getPlayer(owner);
            player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.unreachable",
                    sleeper == null ? body.getDisplayName() : sleeper.getDisplayName()), true);
            return;
        }
        if (player == lost) {
            return; // the lost player themselves
        }
        // Being told is kept in TangleState, so a player confirms once and afterwards follows with
        // a single use.
        if (!state.wasTold(player.getUUID())) {
            // True only if the client registered this payload.
            if (ServerPlayNetworking.canSend(player, TangleFollowAskPayload.ID)) {
                // the client shows the prompt; its answer arrives as a TangleFollowPayload
                ServerPlayNetworking.send(player,
                        new TangleFollowAskPayload(owner, lost.getName().getString()));
                return;
            }
            // no client prompt: a second click within CONFIRM_TICKS confirms
            Long toldAt = TOLD_AT.get(player.getUUID());
            // A first click, or one after a gap longer than CONFIRM_TICKS, restarts confirmation.
            // For example, told at tick 1000, a click at 1150 follows and one at 1250 asks again.
            if (toldAt == null || player.server.getTickCount() - toldAt > CONFIRM_TICKS) {
                TOLD_AT.put(player.getUUID(), (long) player.server.getTickCount());
                player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.follow_confirm"), true);
                return;
            }
        }
        state.setTold(player.getUUID());
        TOLD_AT.remove(player.getUUID());
        goIn(player, region);
    }

    /// The answer to the follow prompt, honoured only within reach of the bed while the follow
    /// window is open and someone is lost inside; `never` stops further prompts.
    private static void follow(ServerPlayer player, UUID owner, boolean never) {
        // The answer comes from the client some time after the prompt. Everything use() checked is
        // therefore checked again, plus same level and distance to the bed.
        Episode episode = EPISODES.get(owner);
        TangleState state = TangleState.of(player.server);
        TangleState.Region region = state.region(owner);
        ServerPlayer lost = region == null ? null : Tangle.lostInside(player.server, region);
        if (episode == null || lost == null || player == lost
                || player.server.getTickCount() > episode.until()
                || player.level() != episode.body().level()
                || !player.blockPosition().closerThan(episode.bed(), FOLLOW_REACH)) {
            return;
        }
        // Without never, the prompt shows again on the next use.
        if (never) {
            state.setTold(player.getUUID());
        }
        goIn(player, region);
    }

    private static void goIn(ServerPlayer player, TangleState.Region region) {
        Tangle.visit(player, region);
        // a hint shortly after arriving
        Tangle.later(player.server, 40, () -> player.displayClientMessage(
                Component.translatable("mindworks_dementia.tangle.follow_hint"), true));
    }

    /// Ends the player's episode if one is running.
    static void onLeave(ServerPlayer player) {
        if (EPISODES.containsKey(player.getUUID())) {
            end(player.server, player);
        }
    }

    private static void end(MinecraftServer server, ServerPlayer player) {
        // Removing first makes a second call do nothing.
        Episode episode = EPISODES.remove(player.getUUID());
        if (episode == null) {
            return;
        }
        if (!episode.body().isRemoved()) {
            episode.body().stopSleeping();
            episode.body().discard();
        }
        // Freed even when the body was already gone.
        freeBed(server.overworld(), episode.bed());
        TangleState.Region region = TangleState.of(server).region(player.getUUID());
        ServerLevel tangle = server.getLevel(MindworksDementia.TANGLE);
        if (region == null || tangle == null) {
            return;
        }
        // visitors in the owner's region are sent back with a note
        for (ServerPlayer visitor : List.copyOf(tangle.players())) {
            if (visitor != player && Tangle.isIn(visitor, region)) {
                Tangle.leave(visitor);
                visitor.displayClientMessage(Component.translatable("mindworks_dementia.tangle.wake_with",
                        player.getDisplayName()), true);
            }
        }
    }

    private static void freeBed(ServerLevel world, BlockPos bed) {
        BlockState state = world.getBlockState(bed);
        // Only rewritten when occupied, so an unoccupied or replaced block is left alone.
        if (state.getBlock() instanceof BedBlock && state.getValue(BedBlock.OCCUPIED)) {
            world.setBlockAndUpdate(bed, state.setValue(BedBlock.OCCUPIED, false));
        }
    }

    /// Frees a bed that is marked occupied with nobody sleeping in it. Never touches an
    /// episode's own bed.
    private static void freeStuckBed(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock) || !state.getValue(BedBlock.OCCUPIED)) {
            return;
        }
        // A foot's FACING points toward the head, so every comparison below uses the head.
        BlockPos head = state.getValue(BedBlock.PART) == BedPart.HEAD
                ? pos : pos.relative(state.getValue(BedBlock.FACING));
        for (Episode episode : EPISODES.values()) {
            // A live body keeps its bed occupied even when it is not sleeping; tick() frees that
            // bed.
            if (episode.bed().equals(head) && !episode.body().isRemoved()) {
                return; // the episode's body still lies here
            }
        }
        // Any sleeping living entity within one block of the head keeps the flag, not only
        // players.
        if (world.getEntitiesOfClass(LivingEntity.class, new AABB(head).inflate(1.0),
                LivingEntity::isSleeping).isEmpty()) {
            freeBed(world, head);
        }
    }

    /**
     * bed is the head position. until is the last server tick at which others may follow, and 0
     * once the body is gone.
     */
    private record Episode(SleepingBody body, BlockPos bed, long until) {
    }
}
