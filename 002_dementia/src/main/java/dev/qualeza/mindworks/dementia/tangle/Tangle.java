package dev.qualeza.mindworks.dementia.tangle;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.qualeza.mindworks.MindworksAdvancements;
import dev.qualeza.mindworks.anchor.Calm;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.net.TangleBlinkPayload;
import dev.qualeza.mindworks.dementia.net.TangleHoldPayload;
import dev.qualeza.mindworks.dementia.net.TangleHomePayload;
import dev.qualeza.mindworks.dementia.net.TangleRegionPayload;
import dev.qualeza.mindworks.state.MindStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BeaconBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The Tangle dimension: each consented player's generated neighborhood,
 * where blocks can't be broken and placed blocks are forgotten again.
 */
public final class Tangle {

    /** Game-time ticks after which a stay ends on its own: 10 minutes. */
    public static final int WAKE_AFTER = 12_000;

    /** Range of ticks a player-placed block stays before it is forgotten. */
    public static final int FORGET_MIN = 40;
    /**
     * Both ends are included: delays run from 40 through 180 ticks.
     */
    public static final int FORGET_MAX = 180;

    /** The cell whose street corner players arrive at. */
    private static final int ARRIVE_I = 7;
    private static final int ARRIVE_J = 3;
    /** How many cells around the player get built. */
    private static final int BUILD_RADIUS = 4;
    /** How far sideways to search for open ground. */
    private static final int OPEN_REACH = 12;
    /** Headroom that must be free above open ground. */
    private static final int OPEN_SKY = 24;

    /** Marks an item lent by the Tangle and taken back on leaving. */
    private static final String LENT_KEY = "mindworks_tangle_lent";

    /** Block-update flags: send to clients, skip neighbor shape updates. */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /** Chance a door outside the real house leads into a different house. */
    private static final float DOOR_ELSEWHERE = 0.5F;
    /**
     * Length in ticks of the blink shown when passing through a door.
     */
    private static final int DOOR_BLINK = 20;
    /** Ticks into the blink at which the player is moved through the door. */
    private static final int DOOR_DARK_AT = 8;

    /** Calm the owner gains on waking together; visitors get half. */
    private static final float TOGETHER_CALM = 0.5F;

    /** Chunk ticket keeping prepared arrival chunks loaded, and its radius. */
    private static final TicketType<ChunkPos> PREPARE_TICKET =
            TicketType.create("mindworks_tangle_prepare", Comparator.comparingLong(ChunkPos::toLong), 600);
    /**
     * Radius in chunks of the prepare ticket around each chunk.
     */
    private static final int PREPARE_RADIUS = 3;

    /** Regions prepared ahead of entering. */
    private static final Map<UUID, TangleState.Region> PREPARED = new HashMap<>();

    /** Respawn points players had when entering, restored on leaving. */
    private static final Map<UUID, Respawn> RESPAWNS = new HashMap<>();

    /** Per-slot set of cells already built. */
    private static final Map<Integer, Set<Long>> BUILT = new HashMap<>();

    /** Player-placed blocks and what they replaced, keyed by position. */
    private static final Map<BlockPos, Placed> PLACED = new HashMap<>();

    /** Placed blocks each player is holding, kept from being forgotten. */
    private static final Map<UUID, List<BlockPos>> HELD = new HashMap<>();

    /** Actions waiting for their tick. */
    private static final List<Later> LATER = new ArrayList<>();

    private Tangle() {}

    /** Whether this world is the Tangle. */
    static boolean inTangle(Level world) {
        return world.dimension() == MindworksDementia.TANGLE;
    }

    public static void init() {
        TangleTogether.init();
        TangleQuest.init();
        CommandRegistrationCallback.EVENT.register(Tangle::registerCommands);

        // The client asks to hold the blocks under its feet.
        ServerPlayNetworking.registerGlobalReceiver(TangleHoldPayload.ID,
                (payload, context) -> hold(context.player(), payload.on()));
        // A restart drops all transient state; Tangles nobody is staying in are forgotten.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            TangleState state = TangleState.of(server);
            // Only regions whose owner still has a stay survive a restart. Those players are woken
            // on joining.
            state.forgetAll(owner -> state.stay(owner) == null);
            // These maps live only in memory, so building, placed blocks and pending actions all
            // start over.
            BUILT.clear();
            PREPARED.clear();
            PLACED.clear();
            HELD.clear();
            LATER.clear();
            TangleForgetting.clear();
            TangleTogether.clear();
            TangleQuest.clear();
            TangleTower.clear();
            TangleLanterns.clear();
            TangleCopies.clear();
        });

        ServerTickEvents.END_SERVER_TICK.register(Tangle::tick);

        // Players take no damage in the Tangle.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !(entity instanceof ServerPlayer) || !inTangle(entity.level()));

        // Respawning outside the Tangle restores the game mode from before
        // entering and ends the stay.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, player, alive) -> {
            TangleState state = TangleState.of(player.server);
            TangleState.Stay stay = state.stay(player.getUUID());
            // The stay ends only for a respawn outside the Tangle. Lent items are taken back on
            // every respawn.
            if (stay != null && !inTangle(player.level())) {
                player.setGameMode(stay.mode());
                state.setStay(player.getUUID(), null);
            }
            takeBackLent(player);
        });

        // A player who joins while still in the Tangle wakes up at once.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            // Checked one tick after joining.
            later(server, 1, () -> {
                if (player.isRemoved()) return;
                if (inTangle(player.level())) {
                    leave(player);
                    player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.wake"), true);
                } else {
                    takeBackLent(player);
                }
            });
        });

        // Blocks a disconnecting player was holding go back to forgetting.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> hold(handler.getPlayer(), false));

        // Only creative players may break blocks in the Tangle.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) ->
                inTangle(world) && !player.isCreative() ? InteractionResult.FAIL : InteractionResult.PASS);
        // Returning false cancels the break. Creative players may break blocks.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) ->
                !inTangle(world) || player.isCreative());
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Client-side uses pass untouched. Only the server decides what a use does.
            if (world.isClientSide() || !inTangle(world)) {
                return InteractionResult.PASS;
            }
            return use((ServerPlayer) player, (ServerLevel) world, hit.getBlockPos());
        });
    }

    /** The respawn point the player had when entering. */
    private record Respawn(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced) {
    }

    /** A player's block, what stood there before it, and when it is forgotten. */
    private record Placed(BlockState before, long forgetAt) {
    }

    /** An action to run at a given server tick. */
    private record Later(long at, Runnable action) {
    }

    private static int enterCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!MindStates.of(player).consents(MindworksDementia.ILLNESS_ID)) {
            ctx.getSource().sendFailure(Component.literal("not consented to " + MindworksDementia.ILLNESS_ID));
            return 0;
        }
        enter(player);
        return 1;
    }

    private static int visitCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerPlayer owner = EntityArgument.getPlayer(ctx, "owner");
        TangleState.Region region = TangleState.of(player.server).region(owner.getUUID());
        if (region == null) {
            ctx.getSource().sendFailure(Component.literal(owner.getName().getString() + " has no Tangle yet"));
            return 0;
        }
        visit(player, region);
        return 1;
    }

    /**
     * Creates a fresh Tangle ahead of entering and keeps the chunks around the
     * arrival corner and the home cell loaded.
     */
    public static void prepare(ServerPlayer player) {
        MinecraftServer server = player.server;
        ServerLevel tangle = server.getLevel(MindworksDementia.TANGLE);
        // Nothing is prepared for a player already inside, so their current region is not
        // forgotten.
        if (tangle == null || inTangle(player.level())) {
            return;
        }

        TangleState.Region region = fresh(player);
        PREPARED.put(player.getUUID(), region);

        for (BlockPos at : List.of(streetCorner(region, ARRIVE_I, ARRIVE_J),
                streetCorner(region, 0, 0))) {
            ChunkPos chunk = new ChunkPos(at);
            // The chunk is both the ticket's position and its key. The ticket type's 600 lets the
            // ticket lapse by itself.
            tangle.getChunkSource().addRegionTicket(PREPARE_TICKET, chunk, PREPARE_RADIUS, chunk);
        }
    }

    /** Forgets the player's old Tangle and creates a new one with a random seed and their remembered house. */
    private static TangleState.Region fresh(ServerPlayer player) {
        TangleState state = TangleState.of(player.server);
        // The old region is forgotten before create, so an owner has only one region.
        state.forget(player.getUUID());
        return state.create(player.getUUID(), player.getRandom().nextLong(), remember(player));
    }

    /** Sends the player into their Tangle, using a prepared one when it is still theirs. */
    public static void enter(ServerPlayer player) {
        TangleState.Region prepared = PREPARED.remove(player.getUUID());
        TangleState.Region region = TangleState.of(player.server).region(player.getUUID());
        if (region == null || !inTangle(player.level())) {
            // A prepared region is used only while it is still the very object stored as the
            // player's region; after any later forget or create, a new one is made. A player
            // already inside with a region keeps it. PREPARED is emptied for the player either
            // way.
            region = prepared != null && prepared == region ? prepared : fresh(player);
        }
        arrive(player, region);
        MindworksAdvancements.grant(player,
                ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "coping/tangle"));
    }

    /** The house around the player's respawn bed, or a cottage when there is none. */
    private static HouseTemplate remember(ServerPlayer player) {
        BlockPos bed = player.getRespawnPosition();
        ServerLevel world = player.server.getLevel(player.getRespawnDimension());
        if (bed != null && world != null && world.getBlockState(bed).getBlock() instanceof BedBlock) {
            return HouseTemplate.capture(world, bed);
        }
        return HouseTemplate.cottage();
    }

    private static void arrive(ServerPlayer player, TangleState.Region region) {
        BlockPos corner = streetCorner(region, ARRIVE_I, ARRIVE_J);
        BlockPos home = TangleLayout.cellCenter(region.slot(), region.seed(), 0, 0);
        // Converts atan2 degrees into Minecraft yaw, where 0 faces +z. Example: home straight +z
        // of the corner gives atan2(dz>0, 0) = 90°, and 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(home.getZ() - corner.getZ(), home.getX() - corner.getX()) * Mth.RAD_TO_DEG) - 90;
        boolean owner = player.getUUID().equals(region.owner());
        // The guide remembers the owner only when they arrive from outside, not when they are put
        // back after a fall.
        if (owner && !inTangle(player.level())) {
            TangleGuide.remember(player);
        }
        setDown(player, region, ARRIVE_I, ARRIVE_J, yaw);
        if (owner) {
            TangleGuide.comeAlong(player);
        }
    }

    /**
     * Puts a visitor down at the meeting cell of another player's Tangle,
     * facing a random way; with the owner inside, the quest and the copies
     * hear of the visit.
     */
    static void visit(ServerPlayer player, TangleState.Region region) {
        ServerPlayer lost = lostInside(player.server, region);
        int[] cell = TangleCopies.meeting(region);
        // Visitors face a random way.
        setDown(player, region, cell[0], cell[1], player.getRandom().nextFloat() * 360);
        if (lost != null) {
            TangleQuest.onVisit(player, region, lost);
            TangleCopies.onVisit(player, region);
            TangleGuide.guideVisitor(player, region.owner());
        }
    }

    /** The street corner next to cell (i, j) of the region. */
    static BlockPos streetCorner(TangleState.Region region, int i, int j) {
        // Slots are 8192 blocks apart on x and cells 24 apart. Example: slot 1, cell (7, 3) gives
        // x = 8192 + 168 + 12 = 8372, z = 84, y = 64.
        return new BlockPos(region.slot() * TangleLayout.REGION + i * TangleLayout.CELL + TangleLayout.CELL / 2, 64,
                j * TangleLayout.CELL + TangleLayout.CELL / 2);
    }

    /**
     * Puts a player down at the street corner of cell (i, j). When entering,
     * their respawn point and where they came from are remembered first; the
     * home cell and the cells around the corner are built before landing.
     */
    static void setDown(ServerPlayer player, TangleState.Region region, int i, int j, float yaw) {
        ServerLevel tangle = player.server.getLevel(MindworksDementia.TANGLE);
        if (tangle == null) {
            return;
        }
        TangleState state = TangleState.of(player.server);
        // Respawn point and stay are saved only on entering. Moves inside the Tangle keep the
        // original return point and start time.
        boolean entering = player.level() != tangle;
        if (entering) {
            // With no respawn point, nothing is saved and leave() leaves the current one as it is.
            if (player.getRespawnPosition() != null) {
                RESPAWNS.put(player.getUUID(), new Respawn(player.getRespawnDimension(),
                        player.getRespawnPosition(), player.getRespawnAngle(), player.isRespawnForced()));
            }
            // since is overworld game time, the clock the WAKE_AFTER check in tick reads.
            state.setStay(player.getUUID(), new TangleState.Stay(player.level().dimension(), player.position(),
                    player.getYRot(), player.getXRot(), player.gameMode.getGameModeForPlayer(),
                    player.server.overworld().getGameTime()));
        }
        // The home cell is always built. The corner touches cells (i..i+1, j..j+1), so all four
        // are built before the landing spot is searched.
        build(tangle, region, 0, 0);
        for (int ci = i; ci <= i + 1; ci++) {
            for (int cj = j; cj <= j + 1; cj++) {
                build(tangle, region, ci, cj);
            }
        }
        // Searched after building, so the built houses decide where the ground is open.
        BlockPos corner = openGround(tangle, streetCorner(region, i, j));
        player.teleportTo(tangle, corner.getX() + 0.5, corner.getY(), corner.getZ() + 0.5, yaw, 0.0F);
        sendRegion(player, region);
    }

    /** Finds the nearest open ground within reach of a corner, ring by ring. */
    static BlockPos openGround(ServerLevel tangle, BlockPos at) {
        // Rings of growing Chebyshev distance: reach 0 is the corner itself, reach 12 the edge of
        // a 25 by 25 square. The first hit is returned.
        for (int reach = 0; reach <= OPEN_REACH; reach++) {
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    // The full square is scanned on each reach, but only its outer ring is tested.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != reach) {
                        continue; // Only the ring: nearest first.
                    }
                    if (isOpenGround(tangle, at.offset(dx, 0, dz))) {
                        return at.offset(dx, 0, dz);
                    }
                }
            }
        }
        // Falls back to the corner itself, even if it is not open.
        return at; // Nothing open nearby.
    }

    private static boolean isOpenGround(ServerLevel tangle, BlockPos pos) {
        // Needs something with a collision shape directly below to stand on.
        if (tangle.getBlockState(pos.below()).getCollisionShape(tangle, pos.below()).isEmpty()) {
            return false; // No floor.
        }
        // Inclusive bounds: OPEN_SKY 24 checks 25 blocks, from the feet level upward.
        for (int y = pos.getY(); y <= pos.getY() + OPEN_SKY; y++) {
            BlockPos p = new BlockPos(pos.getX(), y, pos.getZ());
            if (!tangle.getBlockState(p).getCollisionShape(tangle, p).isEmpty()) {
                return false; // A ceiling or wall above it.
            }
        }
        return true;
    }

    /** The region's owner, if they are inside it right now. */
    @Nullable
    static ServerPlayer lostInside(MinecraftServer server, TangleState.Region region) {
        ServerPlayer owner = server.getPlayerList().getPlayer(region.owner());
        // Offline owners and owners outside this slot both give null.
        return owner != null && isIn(owner, region) ? owner : null;
    }

    /** Whether the player is inside the region's slot. */
    static boolean isIn(ServerPlayer player, TangleState.Region region) {
        return !player.isRemoved() && inTangle(player.level())
                && TangleLayout.slotAt(player.getX()) == region.slot();
    }

    /** Runs an action a number of ticks from now. */
    static void later(MinecraftServer server, int ticks, Runnable action) {
        // Uses the server tick count, not level game time. PLACED forgetting runs on game time, so
        // the two clocks are never compared.
        LATER.add(new Later(server.getTickCount() + ticks, action));
    }

    /** Asks the client to blink its view for the given ticks. */
    static void blink(ServerPlayer player, int ticks) {
        if (ServerPlayNetworking.canSend(player, TangleBlinkPayload.ID)) {
            ServerPlayNetworking.send(player, new TangleBlinkPayload(ticks));
        }
    }

    /** The owner's dementia severity, or 0.95 when they are offline. */
    private static float lostSeverity(MinecraftServer server, TangleState.Region region) {
        ServerPlayer owner = server.getPlayerList().getPlayer(region.owner());
        // Offline owners count as severity 0.95.
        return owner == null ? 0.95F : MindStates.of(owner).severity(MindworksDementia.ILLNESS_ID);
    }

    private static void sendRegion(ServerPlayer player, TangleState.Region region) {
        if (ServerPlayNetworking.canSend(player, TangleRegionPayload.ID)) {
            ServerPlayNetworking.send(player, new TangleRegionPayload(region.slot(), region.seed(),
                    region.house().toNbt(), region.owner(), lostSeverity(player.server, region)));
        }
    }

    /** Sends the player back to where they came from, or to their bed when that place is gone. */
    public static void leave(ServerPlayer player) {
        player.closeContainer(); // Also hands back what was left in a stand-in container.

        TangleState state = TangleState.of(player.server);
        TangleState.Stay stay = state.stay(player.getUUID());
        // target is null when there is no stay or its dimension is no longer loaded.
        ServerLevel target = stay == null ? null : player.server.getLevel(stay.dimension());

        // Restore the respawn point the player had before entering.
        Respawn respawn = RESPAWNS.remove(player.getUUID());
        if (respawn != null) {
            // Restored before the bed lookup below, so that lookup uses the point from before
            // entering.
            player.setRespawnPosition(respawn.dimension(), respawn.pos(), respawn.angle(), respawn.forced(), false);
        }

        if (target == null) {
            // No place to return to: wake at the respawn bed, or else at the world spawn.
            Vec3 bed = null;
            LoggerFactory.getLogger("mindworks/tangle").info(
                    "{} wakes with no place to go back to: their bed", player.getName().getString());
            ServerLevel bedWorld = player.getRespawnPosition() == null ? null
                    : player.server.getLevel(player.getRespawnDimension());
            BlockState bedState = bedWorld == null ? null
                    : bedWorld.getBlockState(player.getRespawnPosition());
            if (bedState != null && bedState.getBlock() instanceof BedBlock) {
                // An empty stand-up position falls through to the world spawn.
                bed = BedBlock.findStandUpPosition(EntityType.PLAYER, bedWorld, player.getRespawnPosition(),
                        bedState.getValue(BedBlock.FACING), player.getRespawnAngle()).orElse(null);
            }
            if (bed != null) {
                player.teleportTo(bedWorld, bed.x, bed.y, bed.z, player.getYRot(), 0.0F);
            } else {
                target = player.server.overworld();
                BlockPos spawn = target.getSharedSpawnPos();
                player.teleportTo(target, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), 0.0F);
            }
        } else {
            player.teleportTo(target, stay.pos().x, stay.pos().y, stay.pos().z, stay.yaw(), stay.pitch());
        }
        // Game mode is restored and the stay cleared only when one was recorded, whichever way the
        // player was moved.
        if (stay != null) {
            player.setGameMode(stay.mode());
            state.setStay(player.getUUID(), null);
        }
        takeBackLent(player);

        // The quest and the copies of the player's own Tangle end with their leaving.
        TangleQuest.strip(player);
        // Quest and copies are keyed by the leaving player's own region, even when they were
        // visiting someone else's.
        TangleState.Region own = state.region(player.getUUID());
        if (own != null) {
            TangleQuest.forget(own);
            TangleCopies.forget(player.server, own);
        }
        TangleTogether.forget(player.getUUID());
        TangleGuide.dismiss(player.getUUID());
        NightEntry.onLeave(player);
    }

    /**
     * An empty stand-in for a chest, barrel or furnace; whatever is left in it
     * goes back to the player on closing.
     */
    @Nullable
    private static net.minecraft.world.MenuProvider fakeContainer(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof ChestBlock || block instanceof BarrelBlock) {
            int rows = block instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE ? 6 : 3;
            return new SimpleMenuProvider((syncId, inventory, user) -> new ChestMenu(
                    rows == 6 ? MenuType.GENERIC_9x6 : MenuType.GENERIC_9x3, syncId, inventory,
                    new SimpleContainer(rows * 9), rows) {
                @Override
                public void removed(Player closing) {
                    super.removed(closing);
                    clearContainer(closing, getContainer());
                }
            }, block.getName());
        }
        if (block instanceof AbstractFurnaceBlock) {
            return new SimpleMenuProvider((syncId, inventory, user) -> {
                SimpleContainer furnace = new SimpleContainer(3);
                // Three slots match the furnace input, fuel and result. The four data values stay
                // zero, so nothing burns or cooks.
                return new FurnaceMenu(syncId, inventory, furnace, new SimpleContainerData(4)) {
                    @Override
                    public void removed(Player closing) {
                        super.removed(closing);
                        clearContainer(closing, furnace);
                    }
                };
            }, block.getName());
        }
        return null;
    }

    /**
     * Lends the player one marked dirt block when they carry no blocks at all
     * and have a free slot.
     */
    private static void lendBlock(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // getFreeSlot() below 0 means a full inventory, and then no dirt is lent.
        if (player.isCreative() || player.isSpectator() || inventory.getFreeSlot() < 0) {
            return;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).getItem() instanceof BlockItem) {
                return; // Already carries a block.
            }
        }
        ItemStack dirt = new ItemStack(Items.DIRT);
        // isLent checks only that the key is present, not its value.
        CustomData.update(DataComponents.CUSTOM_DATA, dirt, nbt -> nbt.putBoolean(LENT_KEY, true));
        dirt.set(DataComponents.ITEM_NAME, Component.translatable("item.mindworks_dementia.borrowed_dirt"));
        dirt.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("item.mindworks_dementia.borrowed_dirt.lore").withStyle(ChatFormatting.GRAY))));
        dirt.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        inventory.add(dirt);
    }

    /** Whether the stack was lent by the Tangle. */
    public static boolean isLent(ItemStack stack) {
        CustomData tag = stack.get(DataComponents.CUSTOM_DATA);
        return tag != null && tag.contains(LENT_KEY);
    }

    private static void takeBackLent(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (isLent(inventory.getItem(i))) {
                // Clears the whole stack in each marked slot, however many items it holds.
                inventory.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Records a block placed in the Tangle and the state it replaced, which
     * comes back after a random delay.
     */
    public static void onPlaced(Level world, BlockPos pos, BlockState before) {
        if (world.isClientSide() || !inTangle(world)) {
            return;
        }
        // nextInt(FORGET_MAX - FORGET_MIN + 1) is nextInt(141), which gives 0..140. So forgetAt is
        // now + 40 to now + 180, both ends included.
        long forgetAt = world.getGameTime() + FORGET_MIN + world.getRandom().nextInt(FORGET_MAX - FORGET_MIN + 1);
        // pos may be a mutable position, so an immutable copy is stored as the map key.
        PLACED.put(pos.immutable(), new Placed(before, forgetAt));
    }

    /**
     * Using a block in the Tangle: the true bed wakes you, containers in the
     * real house open as empty stand-ins, doors elsewhere may lead into
     * another house or vanish, and everything else tells you it isn't yours.
     */
    private static InteractionResult use(ServerPlayer player, ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        Block block = state.getBlock();
        TangleState.Region region = TangleState.of(player.server).regionAt(pos.getX());

        // Order matters. The ending check lets anyone use any bed in the real house. Then a
        // visitor in a street bed is handled. Only after that can the true bed wake someone, and
        // only the owner or anyone when the owner is not inside.
        if (block instanceof BedBlock) {
            ServerPlayer lost = region == null ? null : lostInside(player.server, region);
            // In the ending, any bed in the real house wakes the owner.
            if (lost != null && TangleQuest.ending(region) && inRealHouse(region, pos)) {
                wakeTogether(lost, region);
                return InteractionResult.SUCCESS;
            }
            // Someone else lying down in a street bed while the owner is lost inside.
            if (lost != null && lost != player && !isTrueBed(player.server, pos)) {
                TangleQuest.sleepInStreet(player, region);
                return InteractionResult.SUCCESS;
            }
            if (isTrueBed(player.server, pos) && (lost == null || lost == player)) {
                wake(player, region);
            } else {
                player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.not_yours.bed"), true);
            }
            return InteractionResult.SUCCESS;
        }

        // Inside the real house, containers open as empty stand-ins; placed blocks are left alone.
        if (region != null && inRealHouse(region, pos) && !PLACED.containsKey(pos)) {
            net.minecraft.world.MenuProvider fake = fakeContainer(state);
            if (fake != null) {
                player.openMenu(fake);
                return InteractionResult.SUCCESS;
            }
        }

        if (region == null || inRealHouse(region, pos) || PLACED.containsKey(pos)) {
            return InteractionResult.PASS; // Outside a region, in the real house, or a placed block.
        }

        if (block instanceof DoorBlock door) {
            // On a failed or skipped trip the door is not handled here. The DoorBlock test below
            // sends it on to vanish, so an outside door either leads elsewhere or disappears.
            if (world.getRandom().nextFloat() < DOOR_ELSEWHERE && throughDoor(player, world, region, pos, state, door)) {
                return InteractionResult.SUCCESS;
            }
        }
        if (!(block instanceof DoorBlock) && !(block instanceof TrapDoorBlock) && !(block instanceof FenceGateBlock)) {
            // Which "not yours" message fits the block.
            String kind = block instanceof CraftingTableBlock ? "crafting_table"
                    : block instanceof ChestBlock || block instanceof BarrelBlock
                            || block instanceof EnderChestBlock || block instanceof ShulkerBoxBlock
                            || block instanceof HopperBlock || block instanceof DispenserBlock
                    ? "chest"
                    : block instanceof AbstractFurnaceBlock ? "furnace"
                    : block instanceof EnchantingTableBlock ? "enchanting_table"
                    : block instanceof AnvilBlock ? "anvil"
                    : block instanceof BrewingStandBlock ? "brewing_stand"
                    : block instanceof SmithingTableBlock || block instanceof GrindstoneBlock
                            || block instanceof StonecutterBlock || block instanceof LoomBlock
                            || block instanceof CartographyTableBlock || block instanceof CrafterBlock
                            || block instanceof LecternBlock || block instanceof BeaconBlock
                            || block instanceof JukeboxBlock
                    ? "house"
                    // With something in hand, the item may still be used.
                    : player.getMainHandItem().isEmpty() ? "house" : null;
            if (kind == null) {
                return InteractionResult.PASS;
            }
            player.displayClientMessage(
                    Component.translatable("mindworks_dementia.tangle.not_yours." + kind), true);
            return InteractionResult.SUCCESS;
        }
        // Doors, trapdoors and fence gates outside the real house vanish, both halves.
        BlockPos other = otherHalf(pos, state);
        if (other != null && world.getBlockState(other).is(block)) {
            world.setBlock(other, Blocks.AIR.defaultBlockState(), FLAGS);
        }
        world.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
        player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.door_gone"), true);
        return InteractionResult.SUCCESS;
    }

    /** Wakes the player from the Tangle one tick later. */
    private static void wake(ServerPlayer player, TangleState.Region region) {
        later(player.server, 1, () -> {
            // Deferred one tick and skipped if the player has gone or already left the Tangle by
            // then.
            if (!player.isRemoved() && inTangle(player.level())) {
                wakeNow(player, region);
            }
        });
    }

    private static void wakeNow(ServerPlayer player, TangleState.Region region) {
        ServerLevel tangle = player.server.getLevel(MindworksDementia.TANGLE);
        boolean lost = player.getUUID().equals(region.owner());
        List<ServerPlayer> with = new ArrayList<>();
        // Companions are gathered before leave(), which moves the owner out of the region and
        // calls TangleTogether.forget for them.
        if (tangle != null && lost) {
            for (ServerPlayer visitor : tangle.players()) {
                if (visitor != player && isIn(visitor, region)
                        && TangleTogether.together(visitor, player)) {
                    with.add(visitor);
                }
            }
        }
        boolean together = !with.isEmpty();

        leave(player);
        player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.wake"), true);
        home(player, together);

        // A visitor who wakes this way leaves alone, and the visitors with them are not touched.
        if (!lost) {
            return; // Only the owner's waking brings more.
        }
        MindworksAdvancements.grant(player,
                ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "coping/way_back"));
        if (together) {
            // The owner gets TOGETHER_CALM (0.5) and each companion half of it (0.25).
            Calm.add(player, TOGETHER_CALM);
        }
        for (ServerPlayer visitor : with) {
            // After a night entry, the owner's leave() has already sent the visitors back, with the note.
            boolean still = isIn(visitor, region);
            if (still) leave(visitor);
            MindworksAdvancements.grant(visitor,
                    ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "coping/found_you"));
            if (still) visitor.displayClientMessage(Component.translatable(
                    "mindworks_dementia.tangle.wake_with", player.getDisplayName()), true);
            home(visitor, true);
            Calm.add(visitor, TOGETHER_CALM / 2);
        }
    }

    /** Wakes the lost owner; the friends with them wake along in wakeNow. */
    static void wakeTogether(ServerPlayer lost, TangleState.Region region) {
        wake(lost, region);
    }

    private static void home(ServerPlayer player, boolean together) {
        if (ServerPlayNetworking.canSend(player, TangleHomePayload.ID)) {
            ServerPlayNetworking.send(player, new TangleHomePayload(together));
        }
    }

    /**
     * Sends the player through a door into the matching door of another
     * random house within three cells, if such a door stands there.
     */
    private static boolean throughDoor(ServerPlayer player, ServerLevel world, TangleState.Region region,
                                       BlockPos pos, BlockState state, DoorBlock door) {
        // Always works from the lower half, so both halves of a door map to the same template
        // position.
        BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        int ci = TangleLayout.cellI(region.slot(), lower.getX());
        int cj = TangleLayout.cellJ(lower.getZ());
        HouseBuilder.Variant from = HouseBuilder.Variant.forCell(region.seed(), ci, cj);
        // t holds the door's position in house-template terms. It is null when the door is not
        // part of this cell's house, for example a door the player placed.
        int[] t = HouseBuilder.unplace(TangleLayout.corner(region.slot(), region.seed(), ci, cj), from, lower);
        if (t == null) {
            return false;
        }

        // Every other solid house nearby, except the real one.
        List<long[]> cells = new ArrayList<>();
        for (int i = ci - 3; i <= ci + 3; i++) {
            for (int j = cj - 3; j <= cj + 3; j++) {
                // Skips the cell of the door itself and the home cell (0, 0), and keeps only solid
                // variants.
                if ((i != ci || j != cj) && !(i == 0 && j == 0)
                        && HouseBuilder.Variant.forCell(region.seed(), i, j).solid()) {
                    cells.add(new long[] {i, j});
                }
            }
        }
        // The Random is seeded from the world random, so the shuffle follows the level's random
        // stream.
        Collections.shuffle(cells, new Random(world.getRandom().nextLong()));
        for (long[] cell : cells) {
            int i = (int) cell[0];
            int j = (int) cell[1];
            HouseBuilder.Variant to = HouseBuilder.Variant.forCell(region.seed(), i, j);
            // The target cell is built first so the block state read at the target is its house,
            // not empty ground.
            build(world, region, i, j);
            BlockPos target = HouseBuilder.place(TangleLayout.corner(region.slot(), region.seed(), i, j),
                    to, to.lift(), t[0], t[1], t[2]);
            BlockState there = world.getBlockState(target);
            // Only a lower door half counts as a landing spot, and never a player-placed door.
            if (there.getBlock() instanceof DoorBlock && there.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    && !PLACED.containsKey(target)) {
                // Keep the view turned the same way relative to the door.
                float yaw = player.getYRot()
                        - state.getValue(DoorBlock.FACING).toYRot()
                        + there.getValue(DoorBlock.FACING).toYRot();
                // Open this door and blink; the move happens while the view is dark.
                door.setOpen(player, world, state, pos, true);
                blink(player, DOOR_BLINK);
                // The move comes DOOR_DARK_AT (8) ticks into the DOOR_BLINK (20) tick blink.
                // Region and door are checked again because either may have changed.
                later(player.server, DOOR_DARK_AT, () -> {
                    BlockState now = world.getBlockState(target);
                    if (isIn(player, region)) { // Only if still in the region.
                        if (now.getBlock() instanceof DoorBlock doorThere) {
                            doorThere.setOpen(player, world, now, target, true);
                            player.teleportTo(world, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                                    yaw, player.getXRot());
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    /** Whether the position lies within the home cell's 17 by 17 footprint. */
    static boolean inRealHouse(TangleState.Region region, BlockPos pos) {
        BlockPos corner = TangleLayout.corner(region.slot(), region.seed(), 0, 0);
        // The footprint is half-open: corner to corner + 16 on both x and z.
        return pos.getX() >= corner.getX() && pos.getX() < corner.getX() + HouseTemplate.SIZE
                && pos.getZ() >= corner.getZ() && pos.getZ() < corner.getZ() + HouseTemplate.SIZE;
    }

    /** Where this slot's preserved bed stands. */
    static BlockPos trueBed(TangleState.Region region) {
        return HouseBuilder.trueBed(region.house(), TangleLayout.corner(region.slot(), region.seed(), 0, 0));
    }

    /** Whether the position is the head or the foot of its region's true bed. */
    private static boolean isTrueBed(MinecraftServer server, BlockPos pos) {
        TangleState.Region region = TangleState.of(server).regionAt(pos.getX());
        if (region == null) {
            return false;
        }
        BlockPos head = HouseBuilder.trueBed(region.house(),
                TangleLayout.corner(region.slot(), region.seed(), 0, 0));
        // The bed state comes from the house template at its own bed position. Its FACING gives
        // the head-to-foot direction for the placed copy.
        BlockState bed = region.house().get(region.house().bed().getX(), region.house().bed().getY(),
                region.house().bed().getZ());
        // A template bed without FACING counts only the head as the true bed.
        BlockPos foot = bed.hasProperty(HorizontalDirectionalBlock.FACING)
                ? head.relative(bed.getValue(HorizontalDirectionalBlock.FACING).getOpposite())
                : head;
        return pos.equals(head) || pos.equals(foot);
    }

    private static void tick(MinecraftServer server) {
        ServerLevel tangle = server.getLevel(MindworksDementia.TANGLE);
        if (tangle == null) {
            return;
        }

        forgetPlaced(tangle);
        runLater(server);
        TangleState state = TangleState.of(server);
        TangleForgetting.tick(server, tangle, state);
        TangleQuest.tick(server, state);
        TangleTower.tick(server, state);
        TangleLanterns.tick(server, state);
        TangleCopies.tick(server, state);

        // Every 4 ticks each player triggers at most one new cell through buildNearest, which
        // spreads the building over ticks.
        if (server.getTickCount() % 4 == 0) {
            for (ServerPlayer player : tangle.players()) {
                TangleState.Region region = state.regionAt(player.getX());
                // Regions the chunk generator builds need no building here.
                if (region != null && !inChunks(tangle, region)) {
                    buildNearest(tangle, region, TangleLayout.cellI(region.slot(), player.getX()),
                            TangleLayout.cellJ(player.getZ()));
                }
            }
        }

        // Falls, consent, time limit and lending are checked only once a second.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        // A copy is walked because leave() and teleports move players out of tangle.players()
        // during the loop.
        for (ServerPlayer player : List.copyOf(tangle.players())) {
            // Skips a player already moved or removed earlier in this same pass.
            if (player.level() != tangle || player.isRemoved()) {
                continue;
            }
            TangleState.Region region = state.regionAt(player.getX());

            // Fell below the world: put back at the street.
            if (region != null && player.getY() < tangle.getMinBuildHeight() - 16) {
                if (player.getUUID().equals(region.owner())) {
                    arrive(player, region);
                } else {
                    visit(player, region);
                }
                continue;
            }

            TangleState.Stay stay = state.stay(player.getUUID());
            // The owner no longer consents: wake them.
            if (region != null && player.getUUID().equals(region.owner())
                    && !MindStates.of(player).consents(MindworksDementia.ILLNESS_ID)) {
                leave(player);
                player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.wake"), true);
            } else if (stay != null && server.overworld().getGameTime() - stay.since() > WAKE_AFTER
                    // An ending in progress is not cut short.
                    && (region == null || !TangleQuest.ending(region))) {
                leave(player);
                player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.wake"), true);
            } else {
                // Runs once a second for players neither woken nor put back, so a player with no
                // block is topped up within a second.
                lendBlock(player);
            }
        }
    }

    /** Builds the closest unbuilt cell within the build radius, one per call. */
    private static void buildNearest(ServerLevel tangle, TangleState.Region region, int pi, int pj) {
        Set<Long> built = BUILT.computeIfAbsent(region.slot(), s -> new HashSet<>());
        int bi = 0;
        int bj = 0;
        int best = Integer.MAX_VALUE;
        for (int i = pi - BUILD_RADIUS; i <= pi + BUILD_RADIUS; i++) {
            for (int j = pj - BUILD_RADIUS; j <= pj + BUILD_RADIUS; j++) {
                // Squared distance is enough to rank cells. The home cell is not preferred here.
                int distance = (i - pi) * (i - pi) + (j - pj) * (j - pj);
                if (distance < best && !built.contains(TangleLayout.key(i, j))) {
                    best = distance;
                    bi = i;
                    bj = j;
                }
            }
        }
        // MAX_VALUE stays when every cell in the 9 by 9 square is already built.
        if (best != Integer.MAX_VALUE) {
            build(tangle, region, bi, bj);
        }
    }

    /**
     * Builds one cell's house, once per cell, unless the chunk generator
     * builds the region itself.
     */
    static void build(ServerLevel tangle, TangleState.Region region, int i, int j) {
        // add() returns false for a cell already recorded, so each cell builds once. Non-solid
        // cells are recorded as well and are never tried again.
        if (inChunks(tangle, region)
                || !BUILT.computeIfAbsent(region.slot(), s -> new HashSet<>()).add(TangleLayout.key(i, j))) {
            return;
        }
        HouseBuilder.Variant variant = HouseBuilder.Variant.forCell(region.seed(), i, j);
        if (variant.solid()) {
            HouseBuilder.build(tangle, region.house(), TangleLayout.corner(region.slot(), region.seed(), i, j),
                    variant);
        }
    }

    /** Whether the chunk generator builds this region's houses itself. */
    private static boolean inChunks(ServerLevel tangle, TangleState.Region region) {
        // Building falls to the chunk generator only when the region asks for it and the level
        // actually uses TangleChunkGenerator.
        return region.inChunks() && tangle.getChunkSource().getGenerator() instanceof TangleChunkGenerator;
    }

    private static void runLater(MinecraftServer server) {
        List<Later> due = new ArrayList<>();
        // Due actions are collected first and run only after removeIf returns, so an action may
        // call later() without changing LATER while it is being walked. ArrayList.add always
        // returns true, so it does not change the filter.
        LATER.removeIf(later -> later.at() <= server.getTickCount() && due.add(later));
        due.forEach(later -> later.action().run());
    }

    /**
     * While on, keeps placed blocks under the player's feet from being
     * forgotten and lays a dirt step when nothing is underfoot; when off,
     * hands the held blocks back to forgetting.
     */
    private static void hold(ServerPlayer player, boolean on) {
        ServerLevel world = player.serverLevel();
        if (!on) {
            // Releasing runs even outside the Tangle, so a hold turned off after leaving still
            // hands the blocks back.
            List<BlockPos> held = HELD.remove(player.getUUID());
            if (held != null) {
                for (BlockPos pos : held) {
                    Placed placed = PLACED.get(pos);
                    if (placed != null) { // Back to forgetting.
                        // Released blocks get a fresh 40..180 tick delay counted from now, not
                        // their old forgetAt.
                        PLACED.put(pos, new Placed(placed.before(),
                                world.getGameTime() + FORGET_MIN + world.getRandom().nextInt(FORGET_MAX - FORGET_MIN + 1)));
                    }
                }
            }
            return;
        }
        if (!inTangle(world)) {
            return;
        }
        List<BlockPos> held = HELD.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        net.minecraft.world.phys.AABB feet = player.getBoundingBox();
        boolean standing = false;
        // Samples the single block layer half a block below the bottom of the player's box, across
        // its full width.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(feet.minX, feet.minY - 0.5, feet.minZ),
                BlockPos.containing(feet.maxX, feet.minY - 0.5, feet.maxZ))) {
            Placed placed = PLACED.get(pos);
            if (placed != null) {
                // Never forgotten while held.
                PLACED.put(pos.immutable(), new Placed(placed.before(), Long.MAX_VALUE));
                held.add(pos.immutable());
            }
            // Counts as standing if any block under the box has a collision shape, placed or not.
            standing |= !world.getBlockState(pos).getCollisionShape(world, pos).isEmpty();
        }
        if (!standing) { // Nothing underfoot: lay a dirt step and hold it.
            BlockPos under = player.blockPosition().below();
            // The replaced state is recorded before the dirt is set, so forgetting can restore it
            // later. It is held with Long.MAX_VALUE until hold is turned off.
            PLACED.put(under, new Placed(world.getBlockState(under), Long.MAX_VALUE));
            world.setBlock(under, Blocks.DIRT.defaultBlockState(), FLAGS);
            held.add(under);
        }
    }

    /** Restores every placed block whose time has come, together with its other half. */
    private static void forgetPlaced(ServerLevel tangle) {
        long now = tangle.getGameTime();
        Iterator<Map.Entry<BlockPos, Placed>> it = PLACED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Placed> entry = it.next();
            if (entry.getValue().forgetAt() > now) {
                continue;
            }
            it.remove();
            BlockPos pos = entry.getKey();
            BlockState placed = tangle.getBlockState(pos);
            BlockPos other = otherHalf(pos, placed);
            // The other half is cleared only when it is the same block, so a different block
            // beside a single-block placement stays. The state at pos is read before it is
            // restored.
            if (other != null && tangle.getBlockState(other).is(placed.getBlock())) {
                tangle.setBlock(other, Blocks.AIR.defaultBlockState(), FLAGS);
            }
            // Restores the recorded state, which may be air, and overwrites whatever stands there
            // now.
            tangle.setBlock(pos, entry.getValue().before(), FLAGS);
        }
    }

    /** The other half of a two-block state: doors, tall blocks and beds. */
    @Nullable
    private static BlockPos otherHalf(BlockPos pos, BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                    ? pos.above() : pos.below();
        }
        if (state.getBlock() instanceof BedBlock) {
            Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
            // A bed's head lies in its FACING direction from the foot, and the foot lies opposite
            // from the head.
            return state.getValue(BedBlock.PART) == BedPart.FOOT ? pos.relative(facing) : pos.relative(facing.getOpposite());
        }
        return null;
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher,
                                         CommandBuildContext registries, Commands.CommandSelection env) {
        // Every subcommand needs permission level 2.
        dispatcher.register(Commands.literal("mindworks")
                .then(Commands.literal("tangle")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.literal("enter").executes(Tangle::enterCommand))
                        .then(Commands.literal("leave").executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            if (!inTangle(player.level())) {
                                ctx.getSource().sendFailure(Component.literal("not in the Tangle"));
                                return 0;
                            }
                            leave(player);
                            return 1;
                        }))
                        .then(Commands.literal("visit")
                                .then(Commands.argument("owner", EntityArgument.player())
                                        .executes(Tangle::visitCommand)))
                        .then(Commands.literal("night").executes(ctx -> {
                            NightEntry.force(ctx.getSource().getPlayerOrException());
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("the next sleep takes you into the Tangle"), false);
                            return 1;
                        }))
                        .then(Commands.literal("forgetting").executes(ctx -> {
                            if (!TangleForgetting.comeNow(ctx.getSource().getPlayerOrException())) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "no Forgetting here (needs 2+ friends looking)"));
                                return 0;
                            }
                            return 1;
                        }))
                        .then(Commands.literal("guard").executes(ctx -> {
                            if (!TangleForgetting.waitNow(ctx.getSource().getPlayerOrException(), true)) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "no Forgetting or no memory lying far from the tower"));
                                return 0;
                            }
                            return 1;
                        }))
                        .then(Commands.literal("perch").executes(ctx -> {
                            if (!TangleForgetting.waitNow(ctx.getSource().getPlayerOrException(), false)) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "no Forgetting or no built roof near (try again)"));
                                return 0;
                            }
                            return 1;
                        }))
                        .then(Commands.literal("leash").executes(ctx -> {
                            if (!TangleQuest.leashNow(ctx.getSource().getPlayerOrException())) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "not a friend in a Tangle with a tower"));
                                return 0;
                            }
                            return 1;
                        }))
                        .then(Commands.literal("remember").executes(ctx -> {
                            if (!TangleQuest.rememberNow(ctx.getSource().getPlayerOrException())) {
                                ctx.getSource().sendFailure(Component.literal("no quest here, or already remembered"));
                                return 0;
                            }
                            return 1;
                        }))
                        .then(Commands.literal("ember").executes(ctx -> {
                            TangleQuest.ember(ctx.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("distract").executes(ctx -> {
                            if (!TangleGuide.distractNow(ctx.getSource().getPlayerOrException())) {
                                ctx.getSource().sendFailure(Component.literal("no guide leading you"));
                                return 0;
                            }
                            return 1;
                        }))
                        .then(Commands.literal("forget").executes(ctx -> {
                            TangleState.of(ctx.getSource().getServer())
                                    .forget(ctx.getSource().getPlayerOrException().getUUID());
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("tangle forgotten; the next entry builds a new one"),
                                    false);
                            return 1;
                        }))));
    }
}
