/*
 * Builds a copy of a player's pet and steers it by hand, without its own AI goals, so it leads the
 * player back to their home cell in the Tangle grid or leads a visitor to a lost player. remember
 * stores a snapshot of the best-bonded nearby pet. comeAlong or guideVisitor turns that snapshot
 * into a Guide, kept in GUIDES under the player it serves. tick drives every guide: door passing,
 * walking and climbing run each server tick, while lead and its distractions run every tenth tick,
 * so the counters in Guide step by 10. Static maps share snapshots, guides and the doors that
 * vanish on use, and all of them are cleared when a server starts.
 */
package dev.qualeza.mindworks.dementia.tangle;

import dev.qualeza.mindworks.MindworksAdvancements;
import dev.qualeza.mindworks.anchor.PetCare;
import dev.qualeza.mindworks.debug.DebugFeed;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.mixin.MobEntityAccessor;
import dev.qualeza.mindworks.dementia.net.TangleSongPayload;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A copy of the player's pet that leads them home through the Tangle grid,
 * getting distracted by prey, naps and zooming on the way.
 */
public final class TangleGuide {

    private static final Logger LOG = LoggerFactory.getLogger("mindworks/tangle_guide");
    /**
     * Scoreboard tag put on every pet copy and every prey animal; isGuide tests it, and the load
     * listener discards tagged entities that no guide holds.
     */
    private static final String TAG = "mindworks_tangle_guide";

    /**
     * Radius in blocks, around the player's bounding box, in which remember looks for an owned
     * pet.
     */
    private static final double SEARCH = 48;
    private static final double LEAD = 12;
    /**
     * WAIT_DISTANCE and RESUME_DISTANCE form a band: the pet starts waiting once a visible owner
     * is more than 10 blocks off and walks on again only inside 5, so an owner hovering around 8
     * blocks doesn't make it flip each check.
     */
    private static final double WAIT_DISTANCE = 10;
    private static final double RESUME_DISTANCE = 5;
    /**
     * Beyond this distance from the owner, a pet that isn't asleep is put back to sleep near them.
     */
    private static final double LOST = 40;

    /**
     * Added to 7 in lead, so in the home cell the pet switches to home behaviour within 14 blocks
     * of the cell center.
     */
    private static final double HOME = 7;
    /**
     * Horizontal distance at which a street crossing counts as reached and the next cell is
     * picked.
     */
    private static final double CROSSED = 2.5;
    private static final double SPEED = 1.1;
    private static final double SEARCH_SPEED = 1.3;
    private static final double SLOW = 0.5;

    /**
     * A visitor's guide moves to another searching player only if that player is more than this
     * many blocks closer to the pet than its current owner.
     */
    private static final double HANDOVER = 6;
    /**
     * Consecutive checks, 10 ticks apart, with almost no movement before a searching pet counts as
     * stuck.
     */
    private static final int STUCK_CHECKS = 3;
    private static final double HOP = 4;

    /**
     * Ticks between whines or meows from call; call is reached on ticks that are multiples of 10,
     * so it sounds on every tenth check.
     */
    private static final int CALL_EVERY = 100;
    /**
     * Ticks, counted in steps of 10 through Guide.apart, that a pet sits waiting for an
     * out-of-sight owner before walking to them.
     */
    private static final int SEARCH_AFTER = 200;

    /**
     * Chance, at each crossing reached, that the pet starts a distraction.
     */
    private static final float DISTRACT = 0.45f;
    private static final float WRONG_TURN = 0.3f;
    /**
     * CHASE_TICKS, the zoom length ZOOM_LAPS * 30 and the other tick counts below are compared
     * against counters that rise by 10 per check.
     */
    private static final int CHASE_TICKS = 160;
    private static final double CHASE_SPEED = 1.5;
    private static final double PREY_SPEED = 1.7;
    private static final int ZOOM_LAPS = 4;
    private static final double ZOOM_SPEED = 1.6;

    /**
     * Distance band in blocks for the first sleeping spot placed around the player.
     */
    private static final double ASLEEP_MIN = 10;
    private static final double ASLEEP_MAX = 18;

    /**
     * Ticks after falling asleep before a hidden pet is spawned or moved near its owner; at 20
     * ticks per second this is two minutes, and KNOWN_COME_AFTER is thirty seconds.
     */
    private static final int COME_AFTER = 2400;
    // Less for a player who already has the way back advancement.
    private static final int KNOWN_COME_AFTER = 600;

    // Usually ahead of the player, sometimes behind.
    private static final float AHEAD_CHANCE = 0.7f;
    private static final double AHEAD_MIN = 48;
    private static final double AHEAD_MAX = 64;
    private static final double BEHIND_MIN = 32;
    private static final double BEHIND_MAX = 48;

    /**
     * Once shown, the sleeping pet is moved again only when the owner is farther than this from
     * it.
     */
    private static final double MOVE_WHEN = 95;
    private static final double CLIMB_SPEED = 0.3;
    private static final int CLIMB_TICKS = 200;
    private static final double BED_HOP = 1.8;
    /**
     * Ticks the pet sits and looks at its owner after the first petting; lead takes 10 off per
     * check, so it lasts 27 checks unless the owner walks more than LISTEN_LEAVE blocks away.
     */
    private static final int LISTEN_TICKS = 270;
    private static final double LISTEN_LEAVE = 6;
    private static final int CEILING_TICKS = 60;
    /**
     * Ticks a napping pet waits in WAIT_FOR_CLICK before waking on its own.
     */
    private static final int NAP_TICKS = 400;
    /**
     * Ticks between the purr or sleep sounds of an unpetted, asleep pet.
     */
    private static final int HINT_EVERY = 120;
    private static final float HINT_VOLUME = 1.5f;

    /**
     * LEAD walks the grid; CHASE, NAP and ZOOM are distractions; WAIT_FOR_CLICK sits until petted;
     * ASLEEP lies still until petted, and it is the mode that every relocation through lay sets.
     */
    private enum Mode {
        LEAD, CHASE, NAP, ZOOM, WAIT_FOR_CLICK, ASLEEP
    }

    /** The pet's type and saved data, to make copies of it. */
    private record Snapshot(EntityType<?> type, CompoundTag nbt) {}

    /**
     * Per-guide state; one instance sits in GUIDES under the player it currently serves and can
     * move to another key on handover.
     */
    private static final class Guide {
        final TamableAnimal pet;
        /**
         * Position at the last trackStuck check, compared against the current one to count stuck
         * checks.
         */
        Vec3 lastPos = Vec3.ZERO;
        int stuck;
        /**
         * Target cell as {i, j} relative to the home cell {0, 0}; null until lead first picks it
         * from the pet's position.
         */
        int[] cell;
        /**
         * Ticks, in steps of 10, that the owner has been out of sight beyond WAIT_DISTANCE; reset
         * to 0 whenever the pet is close, waiting or distracted.
         */
        int apart;

        // Set when the player interacts with the pet.
        boolean petted;
        /**
         * True after the first petting that woke the pet, so the song and the listening happen
         * only once; visitor guides start with it true.
         */
        boolean woken;
        /**
         * Remaining listening ticks; while above 0, the tick loop keeps the pet looking at the
         * owner.
         */
        int listening;
        boolean waiting;

        /**
         * Starts as LEAD, but comeAlong at once sets ASLEEP through lay; only guideVisitor keeps
         * LEAD.
         */
        Mode mode = Mode.LEAD;
        /**
         * Server tick when the pet last entered ASLEEP; lay leaves it alone when the pet is
         * already asleep, so relocations don't restart the wait.
         */
        int asleepSince;
        /**
         * Whether the player had the way back advancement when the guide was made; it selects
         * KNOWN_COME_AFTER.
         */
        boolean known;
        /**
         * Set the first time comeNear moves the pet near the owner.
         */
        boolean shown;
        /**
         * Ticks spent in the current mode, in steps of 10; lay, distract and the end of a nap
         * reset it.
         */
        int modeTicks;
        PathfinderMob prey;
        Vec3 napAt;
        
        /**
         * Door the pet walks to when its nap walk stalls; doorTried allows that search only once
         * per nap.
         */
        @Nullable BlockPos door;
        boolean doorTried;
        /**
         * Ticks left of sliding through a door with collisions off; phaseDir is the unit
         * horizontal direction, or zero.
         */
        int phasing;
        Vec3 phaseDir = Vec3.ZERO;

        /**
         * Door to open once openIn ticks pass; phase counts openIn down every tick.
         */
        @Nullable BlockPos opening;
        int openIn;

        /**
         * False until tick adds the pet to the Tangle level; lay lifts the pet out of blocks only
         * once this is set.
         */
        boolean spawned;
        /**
         * Climb target, or null when not climbing; while it is set, climb moves the pet each tick
         * and lead does nothing.
         */
        Vec3 climb;
        int climbTicks;
        int ceilingTicks;
        boolean climbOver;
        boolean jumped;

        /**
         * The home house door, searched once; homeOpen becomes true when no door is found or the
         * door is seen open, and it never goes back to false.
         */
        BlockPos homeDoor;
        boolean homeDoorFound;
        boolean homeOpen;
        /**
         * Set when a nap ends, so WAIT_FOR_CLICK also wakes on its own after NAP_TICKS.
         */
        boolean napping;
        /**
         * Set by climb after climbing up to y 64; while it is set and the owner is still below
         * 63.5, the pet sits at the edge and calls.
         */
        boolean waitingAtEdge;
        boolean onBed;

        final PetWalker walker;
        /**
         * Speed factor for moveAlong: 1, or SLOW when the lost player's region is only partly
         * awake.
         */
        double pace = 1.0;
        /**
         * True while a visitor's guide lies down because the lost player's region isn't awake.
         */
        boolean dozing;

        // The lost player a visitor's guide leads to.
        @Nullable UUID seek;
        /**
         * The player led at the last check, set by lead and passed to the walker.
         */
        @Nullable ServerPlayer owner;

        Guide(TamableAnimal pet) {
            this.walker = new PetWalker(pet);
            this.pet = pet;
        }
    }

    /**
     * SNAPSHOTS holds one pending pet snapshot per player between remember and comeAlong; GUIDES
     * maps the UUID of the player being served to that player's guide.
     */
    private static final Map<UUID, Snapshot> SNAPSHOTS = new HashMap<>();
    private static final Map<UUID, Guide> GUIDES = new HashMap<>();

    // Each player's pet snapshot, kept so a visitor can be guided to that player.
    private static final Map<UUID, Snapshot> LOST_PETS = new HashMap<>();


    // How close the pet gets to the lost player before it sits.
    private static final double SEEK_NEAR = 4;
    // Doors the pet opened, which disappear when a player uses them.
    private static final Set<Long> VANISHING = new HashSet<>();
    /**
     * Ticks spent sliding through a door; at 0.18 blocks per tick this covers about 4.5 blocks.
     */
    private static final int PHASE_TICKS = 25;
    // Ticks after starting to pass through before the door opens.
    private static final int OPEN_AFTER_TICKS = 50;

    private TangleGuide() {}

    /**
     * True for guide pets and for their prey alike, since both carry TAG.
     */
    public static boolean isGuide(Entity entity) {
        return entity.getTags().contains(TAG);
    }

    public static void init() {
        // Clears all static state on each server start, so guides, snapshots and doors from an
        // earlier server in the same process aren't carried over.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            SNAPSHOTS.clear();
            GUIDES.clear();
            LOST_PETS.clear();
            VANISHING.clear();
        });

        // Interactions with doors the pet opened.
        ResourceLocation vanishPhase = ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "vanishing_door");
        // This phase runs before the default phase, so a used vanishing door is removed and the
        // interaction consumed before other listeners see it; on the client or outside the Tangle
        // the listener passes.
        UseBlockCallback.EVENT.addPhaseOrdering(vanishPhase, Event.DEFAULT_PHASE);
        UseBlockCallback.EVENT.register(vanishPhase,
                (player, world, hand, hit) -> !world.isClientSide && world.dimension() == MindworksDementia.TANGLE
                        ? vanish(world, hit.getBlockPos())
                        : InteractionResult.PASS);

        // Discard tagged pets and prey that no guide owns.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // A copy or a prey animal reloaded from a chunk isn't held by any guide, so it is
            // removed; guides add their entities only after storing them in GUIDES or in
            // guide.prey, so live ones survive.
            if (entity.getTags().contains(TAG) && GUIDES.values().stream()
                    .noneMatch(g -> g.pet == entity || g.prey == entity)) {
                entity.discard();
            }
        });

        // Runs after every server tick; tick splits its work between every tick and every tenth
        // tick.
        ServerTickEvents.END_SERVER_TICK.register(TangleGuide::tick);
        // Interacting with the guide pet counts as petting it.
        ResourceLocation early = ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_guide");
        // Registered in an earlier phase so petting is recorded even if a later listener consumes
        // the click; the listener always passes, so the normal interaction continues.
        UseEntityCallback.EVENT.addPhaseOrdering(early, Event.DEFAULT_PHASE);
        UseEntityCallback.EVENT.register(early, (player, world, hand, entity, hit) -> {
            Guide guide = world.isClientSide ? null : GUIDES.get(player.getUUID());
            if (guide != null && guide.pet == entity) {
                guide.petted = true;
            }
            return InteractionResult.PASS;
        });
    }

    /** Remembers the nearby owned pet with the strongest bond, when the player is taken into the Tangle. */
    static void remember(ServerPlayer player) {
        // Cleared first, so a player with no pet nearby this time doesn't keep an older snapshot.
        SNAPSHOTS.remove(player.getUUID());

        // Only tame, living pets owned by the player within SEARCH blocks count, and the one with
        // the highest PetCare.bond wins.
        TamableAnimal best = player.serverLevel().getEntitiesOfClass(TamableAnimal.class,
                        player.getBoundingBox().inflate(SEARCH),
                        p -> p.isTame() && p.isAlive() && p.isOwnedBy(player))
                .stream()
                .max(Comparator.comparingDouble(PetCare::bond))
                .orElse(null);
        LOG.debug("{} taken in with {}", player.getName().getString(),
                best == null ? "no own pet near" : best.getName().getString());
        if (best != null) {
            // saveWithoutId stores the full entity data without its type id, which Snapshot keeps
            // separately for make.
            SNAPSHOTS.put(player.getUUID(), new Snapshot(best.getType(),
                    best.saveWithoutId(new CompoundTag())));
        }
    }



    /** Brings the player's pet along, asleep somewhere near them. */
    static void comeAlong(ServerPlayer player) {
        Guide guide = GUIDES.get(player.getUUID());
        // Reuse an existing guide in the same level.
        if (guide != null && !guide.pet.isRemoved()
                && guide.pet.level() == player.level()) {
            // An existing live guide in the same level is reused: any prey is removed and the pet
            // is laid asleep near the player again.
            dropPrey(guide);
            fallAsleepNear(guide, player);
            return;
        }

        // The snapshot is consumed here; without a new remember, a later call that finds no live
        // guide does nothing.
        Snapshot snapshot = SNAPSHOTS.remove(player.getUUID());
        TamableAnimal pet = snapshot == null ? null
                : make(snapshot, player.serverLevel());
        if (pet == null) {
            return;
        }
        // LOST_PETS keeps the snapshot so that guideVisitor can later give visitors copies of this
        // pet.
        LOST_PETS.put(player.getUUID(), snapshot);
        Guide fresh = new Guide(pet);
        GUIDES.put(player.getUUID(), fresh);
        // Read once at creation; it shortens the delay before the pet shows up.
        fresh.known = MindworksAdvancements.has(player, ResourceLocation.fromNamespaceAndPath(
                "mindworks_dementia", "coping/way_back"));
        fallAsleepNear(fresh, player);
    }

    /** Gives a visitor a copy of the lost player's pet, which leads them to that player. */
    static void guideVisitor(ServerPlayer visitor, UUID lost) {
        // Only one guide seeks each lost player.
        if (GUIDES.values().stream().anyMatch(g -> lost.equals(g.seek)
                && !g.pet.isRemoved())) {
            return;
        }

        Snapshot snapshot = LOST_PETS.get(lost);
        // A player isn't guided to themselves.
        TamableAnimal pet = snapshot == null || visitor.getUUID().equals(lost) ? null
                : make(snapshot, visitor.serverLevel());
        if (pet == null) {
            return;
        }
        // Any guide the visitor already has is dismissed first, so the new one can take its key.
        dismiss(visitor.getUUID());
        Guide fresh = new Guide(pet);
        fresh.seek = lost;
        // Visitor guides start awake and leading, so hidden never holds them back and no song
        // plays for the visitor.
        fresh.woken = true;
        fresh.mode = Mode.LEAD;
        // Placed beside the tower of the lost player's region when TangleCopies gives one,
        // otherwise 2.5 blocks from the visitor in a random direction; tick spawns it once its
        // chunk is loaded.
        TangleState.Region region = TangleState.of(visitor.server).region(lost);
        BlockPos lighthouse = region == null ? null : TangleCopies.tower(region);
        if (lighthouse != null) {
            pet.moveTo(lighthouse.getX() - 1.5, lighthouse.getY(), lighthouse.getZ() + 2.5,
                    pet.getRandom().nextFloat() * 360f, 0);
        } else {
            double angle = pet.getRandom().nextDouble() * Math.PI * 2;
            pet.moveTo(visitor.getX() + Math.cos(angle) * 2.5, visitor.getY(),
                    visitor.getZ() + Math.sin(angle) * 2.5,
                    pet.getRandom().nextFloat() * 360f, 0);
        }
        GUIDES.put(visitor.getUUID(), fresh);
    }

    @Nullable
    private static TamableAnimal make(Snapshot snapshot, ServerLevel world) {
        // Only a type whose new entity is a TamableAnimal yields a copy; any other type gives
        // null, which callers treat as no pet.
        if (snapshot.type().create(world) instanceof TamableAnimal pet) {
            // The snapshot tag is copied, so the removals below leave it intact for later copies.
            CompoundTag nbt = snapshot.nbt().copy();
            nbt.remove("UUID");
            // The copy is never leashed.
            nbt.remove("leash");
            pet.load(nbt);
            // A fresh random UUID lets several copies of one pet exist beside the original.
            pet.setUUID(UUID.randomUUID());
            // The copy doesn't stay sitting.
            pet.setOrderedToSit(false);
            pet.setInSittingPose(false);
            // The copy is invulnerable, and its tag gets it discarded on reload if no guide holds
            // it.
            pet.setInvulnerable(true);
            pet.addTag(TAG);
            // The guide is steered by hand, not by its goals.
            ((MobEntityAccessor) pet).mindworks$goalSelector()
                    .removeAllGoals(goal -> true);
            ((MobEntityAccessor) pet).mindworks$targetSelector()
                    .removeAllGoals(goal -> true);
            
            return pet;
        }
        return null;
    }

    /** Walks the pet to the lost player, and sits once it is near them. */
    private static void seek(Guide guide, ServerPlayer visitor, ServerPlayer lost) {
        TamableAnimal pet = guide.pet;
        double toLost = pet.distanceTo(lost);
        // Within SEEK_NEAR, the pet stops, sits only when on the ground, faces the lost player and
        // calls every CALL_EVERY ticks.
        if (toLost < SEEK_NEAR) {
            guide.walker.stop();
            pet.getNavigation().stop();
            pet.setInSittingPose(pet.onGround());
            pet.getLookControl().setLookAt(lost);
            call(pet, visitor.server.getTickCount());
            return;
        }

        pet.setInSittingPose(false);
        Vec3 flat = new Vec3(pet.getX(), lost.getY(), pet.getZ());
        moveAlong(guide, flat, lost.position(), toLost);
    }

    /** Places a pet to sleep. */
    private static void fallAsleepNear(Guide guide, ServerPlayer player) {
        fallAsleepNear(guide, player, ASLEEP_MIN, ASLEEP_MAX);
    }

    /**
     * The region is looked up by the player's x, so snapping uses the region the player stands in.
     */
    private static void fallAsleepNear(Guide guide, ServerPlayer player, double min, double max) {
        TamableAnimal pet = guide.pet;
        RandomSource random = pet.getRandom();
        TangleState.Region region = TangleState.of(player.getServer())
                .regionAt(player.getX());
        // Try a few spots for one with ground under it.
        double x = player.getX();
        double z = player.getZ();
        // Tries up to 8 random spots min to max blocks away; it stops at the first spot whose y 63
        // block is solid or not loaded, and otherwise uses the last try anyway.
        for (int tries = 0; tries < 8; tries++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = min + random.nextDouble() * (max - min);
            x = player.getX() + Math.cos(angle) * distance;
            z = player.getZ() + Math.sin(angle) * distance;

            // Snap to the street grid.
            if (region != null) {
                int half = TangleLayout.CELL / 2;
                double base = region.slot() * TangleLayout.REGION + half;
                // Each axis rounds to the nearest point base + k * CELL on x, or half + k * CELL
                // on z; once lay adds 0.5, these are the same corner points that crossing returns.
                x = base + Math.round((x - base) / TangleLayout.CELL) * TangleLayout.CELL;
                z = half + Math.round((z - half) / TangleLayout.CELL) * TangleLayout.CELL;
            }
            // Ground is checked one block under the y 64 at which lay puts the pet.
            BlockPos ground = BlockPos.containing(x, 63, z);
            if (!pet.level().hasChunkAt(ground) ||
                    !pet.level().getBlockState(ground).isAir()) {
                break;
            }
        }
        lay(guide, player, x, z);
    }

    /**
     * Puts the pet to sleep some way off, usually ahead of where the player looks.
     */
    private static void fallAsleepAround(Guide guide, ServerPlayer player) {
        RandomSource random = guide.pet.getRandom();
        TangleState.Region region = TangleState.of(player.getServer())
                .regionAt(player.getX());
        // Horizontal unit view direction; lookAngle is its angle from +X in the x-z plane.
        Vec3 look = player.getViewVector(1f).multiply(1, 0, 1).normalize();
        double lookAngle = Math.atan2(look.z, look.x);
        double x = player.getX();
        double z = player.getZ();
        for (int tries = 0; tries < 24; tries++) {
            boolean ahead = random.nextFloat() < AHEAD_CHANCE;
            // Ahead picks an angle within 60 degrees either side of the view; behind covers the
            // other 240 degrees, from 60 to 300 degrees off the view.
            double angle = ahead
                    ? lookAngle + (random.nextDouble() - 0.5) * Math.PI * 2 / 3
                    : lookAngle + Math.PI / 3 + random.nextDouble() * Math.PI * 4 / 3;
            // Spots ahead lie 48 to 64 blocks off, spots behind lie 32 to 48.
            double distance = ahead
                    ? AHEAD_MIN + random.nextDouble() * (AHEAD_MAX - AHEAD_MIN)
                    : BEHIND_MIN + random.nextDouble() * (BEHIND_MAX - BEHIND_MIN);
            double cx = player.getX() + Math.cos(angle) * distance;
            double cz = player.getZ() + Math.sin(angle) * distance;
            // The first raw candidate is kept as a fallback in case none of the 24 tries passes.
            if (tries == 0) {
                x = cx;
                z = cz;
            }
            // Snap to the nearer street line.
            if (region != null) {
                int half = TangleLayout.CELL / 2;
                double base = region.slot() * TangleLayout.REGION + half;
                double sx = base + Math.round((cx - base) / TangleLayout.CELL) * TangleLayout.CELL;
                double sz = half + Math.round((cz - half) / TangleLayout.CELL) * TangleLayout.CELL;
                // Only the axis whose snap moves the point less is snapped, so the spot lands on
                // the nearer street line and keeps its other coordinate.
                if (Math.abs(sx - cx) < Math.abs(sz - cz)) {
                    cx = sx;
                } else {
                    cz = sz;
                }
            }
            double dx = cx - player.getX();
            double dz = cz - player.getZ();
            double d = Math.hypot(dx, dz);
            // Snapping can shift a spot across the 60 degree edge, so ahead or behind is decided
            // again: inFront means the cosine to the view exceeds 0.5, and the distance must fit
            // that side's band.
            boolean inFront = d > 0 &&
                    (dx * look.x + dz * look.z) / d > 0.5;
            
            BlockPos ground = BlockPos.containing(cx, 63, cz);
            // An unloaded chunk counts as solid, so far spots aren't rejected for lack of loaded
            // blocks.
            boolean solid = !guide.pet.level().hasChunkAt(ground) ||
                    !guide.pet.level().getBlockState(ground).isAir();
            if (d >= (inFront ? AHEAD_MIN : BEHIND_MIN) && d <= (inFront ? AHEAD_MAX : BEHIND_MAX) &&
                    solid) {
                x = cx;
                z = cz;
                break;
            }
        }
        lay(guide, player, x, z);
        DebugFeed.event(player, "pet lies down %.1f blocks off, %s",
                Math.hypot(x - player.getX(), z - player.getZ()),
                (x - player.getX()) * look.x + (z - player.getZ()) * look.z > 0
                        ? "ahead" : "behind");
    }

    /** Puts the pet asleep at a given spot */
    private static void lay(Guide guide, ServerPlayer player, double x, double z) {
        TamableAnimal pet = guide.pet;
        RandomSource random = pet.getRandom();
        // Centers the pet on the block at y 64 with a random facing.
        pet.moveTo(x + 0.5, 64, z + 0.5, random.nextFloat() * 360f, 0);
        // Before spawning, the tick loop itself calls onTop just before adding the pet.
        if (guide.spawned) {
            onTop(pet);
        }
        pet.getNavigation().stop();
        // asleepSince is set only on entering ASLEEP; re-laying a pet that is already asleep, as
        // comeNear does, keeps the timer, so hidden doesn't hide the pet again.
        if (guide.mode != Mode.ASLEEP) {
            guide.asleepSince = player.getServer().getTickCount();
        }
        // Any distraction, wait or climb is dropped, and the pet stays asleep until petted.
        guide.mode = Mode.ASLEEP;
        guide.modeTicks = 0;
        guide.petted = false;
        guide.apart = 0;
        guide.stuck = 0;
        guide.climb = null;
        guide.lastPos = pet.position();
        lieDown(pet, true);
    }

    /** Distracts a leading pet right away. */
    static boolean distractNow(ServerPlayer player) {
        Guide guide = GUIDES.get(player.getUUID());
        TangleState.Region region = TangleState.of(player.getServer())
                .region(player.getUUID());
        // Only a leading guide whose player has a region can be distracted; the result tells the
        // caller whether it happened.
        if (guide != null && region != null && guide.mode == Mode.LEAD) {
            distract(guide, player, region);
            return true;
        }
        return false;
    }

    /** Removes a player's guide, handing a visitor's guide on to another visitor if possible. */
    static void dismiss(UUID owner) {
        Guide guide = GUIDES.remove(owner);
        // A visitor's guide that is handed to another visitor keeps its pet alive; only otherwise
        // are the pet and its prey discarded.
        if (guide != null && guide.seek != null && handOver(guide, owner)) {
            SNAPSHOTS.remove(owner);
            return;
        }
        if (guide != null) {
            guide.pet.discard();
            dropPrey(guide);
        }
        SNAPSHOTS.remove(owner);
    }

    /** Passes a visitor's guide on to the nearest visitor still looking. */
    private static boolean handOver(Guide guide, @Nullable UUID except) {
        ServerPlayer next = nearestLooking(guide, except);
        if (next == null) {
            return false;
        }
        // The same Guide object goes under the next player's UUID; the caller has already removed
        // the old key.
        GUIDES.put(next.getUUID(), guide);
        return true;
    }

    /** The nearest player in the lost player's region who has no guide and hasn't found them yet. */
    @Nullable
    private static ServerPlayer nearestLooking(Guide guide, @Nullable UUID except) {
        MinecraftServer server = guide.pet.level().getServer();
        // The region is that of the lost player the guide seeks; with no server, region or Tangle
        // level, nobody qualifies.
        TangleState.Region region = server == null ? null : TangleState.of(server).region(guide.seek);
        ServerLevel tangle = server == null ? null : server.getLevel(MindworksDementia.TANGLE);
        if (region == null || tangle == null) {
            return null;
        }
        ServerPlayer best = null;
        double nearest = Double.MAX_VALUE;
        for (ServerPlayer p : tangle.players()) {
            UUID id = p.getUUID();
            // A candidate is in that region, isn't the lost player or the excluded one, has no
            // guide of their own and hasn't found the lost player; the nearest by squared distance
            // wins.
            if (Tangle.isIn(p, region) && !id.equals(guide.seek)
                    && !id.equals(except)
                    && !GUIDES.containsKey(id)
                    && !TangleTogether.found(p)) {
                double distance = p.distanceToSqr(guide.pet);
                if (distance < nearest) {
                    nearest = distance;
                    best = p;
                }
            }
        }
        return best;
    }

    private static void tick(MinecraftServer server) {
        if (GUIDES.isEmpty()) {
            return;
        }
        // Every server tick: advance door passing, tick the walker unless passing through a door
        // or climbing, and then either run the climb or keep an attentive pet looking at its
        // player.
        for (Map.Entry<UUID, Guide> entry : GUIDES.entrySet()) {
            Guide guide = entry.getValue();
            phase(guide);
            // The walker pauses while passing through a door or climbing.
            if (guide.phasing <= 0 && guide.climb == null) {
                guide.walker.tick();
            }
            if (guide.climb != null) {
                climb(guide);
            } else if (guide.waiting || guide.listening > 0) {
                ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
                if (owner != null) {
                    guide.pet.getLookControl().setLookAt(owner);
                }
            }
        }
        // The rest runs once per 10 ticks, which is why the Guide counters step by 10.
        if (server.getTickCount() % 10 != 0) {
            return;
        }
        ServerLevel tangle = server.getLevel(MindworksDementia.TANGLE);
        // Iterates over a copy, because dismiss and handover remove and add GUIDES entries inside
        // the loop.
        for (Map.Entry<UUID, Guide> entry : Map.copyOf(GUIDES).entrySet()) {
            Guide guide = entry.getValue();
            TamableAnimal pet = guide.pet;
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            // A visitor's guide uses the lost player's region; an owner's guide uses the owner's
            // own region.
            TangleState.Region region = TangleState.of(server).region(guide.seek != null ? guide.seek : entry.getKey());
            // The guide is dropped when its player is offline or outside the Tangle, its pet is
            // gone, there is no region, or TangleTogether.found is true for a visitor being
            // guided.
            if (owner == null || owner.level() != tangle || pet.isRemoved() ||
                    region == null || (guide.seek != null && TangleTogether.found(owner))) {
                dismiss(entry.getKey());
            } else {
                // A spawned visitor's guide switches to another searching player who is more than
                // HANDOVER blocks closer, for example 10 blocks against 17; continue skips leading
                // it this check.
                if (guide.seek != null && guide.spawned) {
                    ServerPlayer nearer = nearestLooking(guide, null);
                    if (nearer != null && nearer.distanceTo(pet) + HANDOVER < owner.distanceTo(pet)) {
                        GUIDES.remove(entry.getKey());
                        GUIDES.put(nearer.getUUID(), guide);
                        continue;
                    }
                }
                comeNear(guide, owner, server.getTickCount());
                if (!guide.spawned) {
                    // An owner's pet spawns only after comeAfter ticks asleep and only into a
                    // loaded chunk; reach 0 checks just the chunk under the pet.
                    if (!hidden(guide, server.getTickCount()) && loadedAround(tangle, pet.blockPosition(), 0)) {
                        onTop(pet);
                        guide.spawned = true;
                        tangle.addFreshEntity(pet);
                        LOG.debug("guide spawned asleep at {}", pet.blockPosition());
                    }
                } else {
                    lead(guide, owner, region, server.getTickCount());
                }
            }
        }
    }

    /** Eventually the pet comes back ahead of the player. */
    private static void comeNear(Guide guide, ServerPlayer owner, int now) {
        // Only an owner's asleep pet whose comeAfter delay has run out is moved; the move doesn't
        // reset asleepSince, so this is re-checked every 10 ticks afterwards.
        if (guide.seek != null || guide.mode != Mode.ASLEEP || now - guide.asleepSince < comeAfter(guide)) {
            return;
        }
        // The first time it always moves; after that, only when the owner is more than MOVE_WHEN
        // blocks away.
        if (!guide.shown || guide.pet.distanceTo(owner) > MOVE_WHEN) {
            guide.shown = true;
            fallAsleepAround(guide, owner);
        }
    }

    /** Ticks before a sleeping pet shows up near the player. */
    private static int comeAfter(Guide guide) {
        return guide.known ? KNOWN_COME_AFTER : COME_AFTER;
    }

    /** Whether the sleeping pet is still waiting to show up. */
    private static boolean hidden(Guide guide, int now) {
        // True only for an owner's pet that is asleep and still inside its delay; tick doesn't
        // spawn such a pet.
        return guide.seek == null && guide.mode == Mode.ASLEEP &&
                now - guide.asleepSince < comeAfter(guide);
    }

    /** The pet leads its owner through the grid. */
    private static void lead(Guide guide, ServerPlayer owner, TangleState.Region region, int now) {
        TamableAnimal pet = guide.pet;
        guide.owner = owner;
        double toOwner = pet.distanceTo(owner);
        // Climbing is handled every tick.
        if (guide.climb != null) {
            return;
        }
        if (guide.seek != null) {
            // For a visitor's guide, TangleQuest.awake of the region gates movement: at or below 0
            // the pet lies down and stops, and below 1 it walks at half pace.
            float awake = TangleQuest.awake(region);
            if (awake <= 0) {
                guide.dozing = true;
                guide.walker.stop();
                pet.getNavigation().stop();
                lieDown(pet, true);
                return;
            }
            if (guide.dozing) {
                guide.dozing = false;
                lieDown(pet, false);
            }
            // For example, awake 0.4 gives pace 0.5, so moveAlong walks at 0.55.
            guide.pace = awake < 1 ? SLOW : 1;
        }

        // Listening ends when the owner walks away.
        if (guide.listening > 0 && toOwner > LISTEN_LEAVE) {
            guide.listening = 0;
            pet.setInSittingPose(false);
        }
        // Sit still and look at the owner while listening.
        if (guide.listening > 0) {
            // Counts down 10 per check; when it reaches 0 on this check, the pet stands and
            // carries on below.
            guide.listening -= 10;
            guide.walker.stop();
            pet.getNavigation().stop();
            pet.getMoveControl().setWantedPosition(pet.getX(), pet.getY(), pet.getZ(), 0);
            pet.getLookControl().setLookAt(owner);
            if (guide.listening > 0) {
                pet.setInSittingPose(pet.onGround());
                return;
            }
            pet.setInSittingPose(false);
        }
        // Fell out of the world.
        if (pet.getY() < pet.level().getMinBuildHeight()) {
            dropPrey(guide);
            fallAsleepNear(guide, owner);
            return;
        }
        // Too far from the owner, or stuck while searching: start over near them.
        if ((guide.mode != Mode.ASLEEP && toOwner > LOST) ||
                (guide.mode != Mode.ASLEEP && guide.apart >= SEARCH_AFTER &&
                        guide.stuck >= STUCK_CHECKS && !inPit(pet))) {
            // For example, a searching pet with apart at 200 that has barely moved over 3 checks
            // gives up, unless it is in a pit.
            dropPrey(guide);
            guide.waitingAtEdge = false;
            fallAsleepNear(guide, owner);
            return;
        }
        // In a pit the pet drops any distraction and leads.
        if (inPit(pet)) {
            // Below street level, the pet stands up and any distraction ends, so it keeps leading
            // out of the pit.
            lieDown(pet, false);
            pet.setInSittingPose(false);
            if (guide.mode != Mode.LEAD) {
                dropPrey(guide);
                guide.mode = Mode.LEAD;
                guide.napping = false;
            }
        }
        if (guide.waitingAtEdge) {
            // After a climb up to street level, the pet waits at the edge while the owner is still
            // below 63.5, calling them up.
            if (owner.getY() < 63.5 && !inPit(pet)) {
                pet.getNavigation().stop();
                pet.setInSittingPose(true);
                pet.getLookControl().setLookAt(owner);
                call(pet, now);
                return;
            }
            guide.waitingAtEdge = false;
            pet.setInSittingPose(false);
        }
        // Distracted.
        if (guide.mode != Mode.LEAD) {
            // apart is cleared so time spent distracted doesn't count toward searching.
            guide.apart = 0;
            guide.modeTicks += 10;
            distracted(guide, owner, now);
            return;
        }
        // Wait for an owner who falls behind in sight.
        if ((guide.waiting && toOwner > RESUME_DISTANCE) ||
                (toOwner > WAIT_DISTANCE && pet.hasLineOfSight(owner))) {
            // A waiting pet resets apart, and it sits only when on the ground and not in a pit.
            guide.waiting = true;
            guide.apart = 0;
            pet.getNavigation().stop();
            pet.setInSittingPose(pet.onGround() && !inPit(pet));
            call(pet, now);
            return;
        }
        if (guide.waiting) {
            guide.waiting = false;
            pet.setInSittingPose(false);
        }
        if (toOwner > WAIT_DISTANCE) {
            // Reached only when the owner is beyond WAIT_DISTANCE and out of sight, since the
            // branch above catches the visible case.
            guide.apart += 10;
            pet.getLookControl().setLookAt(owner);
            call(pet, now);
            // Out of sight: wait a while, then go looking for the owner.
            if (guide.apart < SEARCH_AFTER) {
                pet.getNavigation().stop();
                pet.setInSittingPose(pet.onGround() && !inPit(pet));
            } else {
                pet.setInSittingPose(false);
                trackStuck(guide);
                // trackStuck here feeds the give-up check above; the walker heads for the owner's
                // block at SEARCH_SPEED.
                guide.walker.goTo(owner.blockPosition(), SEARCH_SPEED, owner);
            }
            return;
        }
        // Here the owner is within WAIT_DISTANCE, so leading goes on.
        guide.apart = 0;
        // A visitor's guide heads for the lost player.
        if (guide.seek != null) {
            // A lost player who is offline or in another level ends the visitor's guide.
            ServerPlayer lost = owner.server.getPlayerList().getPlayer(guide.seek);
            if (lost != null && lost.level() == owner.level()) {
                seek(guide, owner, lost);
            } else {
                dismiss(owner.getUUID());
            }
            return;
        }
        if (guide.cell == null) {
            // Cell indices come from the pet's position; a pet starting in the home cell targets
            // it directly, otherwise it targets the first step toward it.
            int i = TangleLayout.cellI(region.slot(), pet.getX());
            int j = TangleLayout.cellJ(pet.getZ());
            guide.cell = i == 0 && j == 0 ? new int[]{0, 0} : nextCell(i, j);
        }
        // home is the home cell's center at y 64; flat puts the pet at that height, so only
        // horizontal distance counts.
        BlockPos center = TangleLayout.cellCenter(region.slot(), region.seed(), 0, 0);
        Vec3 home = new Vec3(center.getX() + 0.5, 64, center.getZ() + 0.5);

        Vec3 flat = new Vec3(pet.getX(), home.y, pet.getZ());
        Vec3 crossing = crossing(region, guide.cell, flat);

        double toCrossing = flat.distanceTo(crossing);
        boolean atHome = guide.cell[0] == 0 && guide.cell[1] == 0;

        // The home routine starts once the home cell's crossing is reached or the pet is within
        // HOME + 7 blocks of the cell center.
        if (atHome && (toCrossing < CROSSED || flat.distanceTo(home) < HOME + 7)) {
            home(guide, owner, region, now);
            return;
        }
        // At a crossing pick the next cell, now and then taking a wrong turn or getting distracted.
        if (toCrossing < CROSSED) {
            // For example, from cell (3, 1) nextCell gives (2, 1), while a wrong turn gives (3, 2)
            // or (3, 0), a sideways step along the smaller axis; wrong turns happen only when the
            // cell left is more than 2 steps from home.
            int fromI = guide.cell[0];
            int fromJ = guide.cell[1];
            guide.cell = nextCell(fromI, fromJ);
            if (Math.abs(fromI) + Math.abs(fromJ) > 2 && pet.getRandom().nextFloat() < WRONG_TURN) {
                guide.cell = Math.abs(fromI) >= Math.abs(fromJ)
                        ? new int[]{fromI, fromJ + (pet.getRandom().nextBoolean() ? 1 : -1)}
                        : new int[]{fromI + (pet.getRandom().nextBoolean() ? 1 : -1), fromJ};
            }
            // The distraction roll comes after the next cell is chosen, so leading later resumes
            // toward that cell.
            if (pet.getRandom().nextFloat() < DISTRACT) {
                distract(guide, owner, region);
            }
            return;
        }
        pet.setInSittingPose(false);
        moveAlong(guide, flat, crossing, toCrossing);
    }

    /** The street crossing at the corner of a cell nearest to a point. */
    private static Vec3 crossing(TangleState.Region region, int[] cell,
            Vec3 from) {
        // Cell centers lie at slot * REGION + i * CELL + 0.5 and j * CELL + 0.5; the crossing is
        // the corner half a cell away, on the same side as from on each axis, so a point west and
        // north of the center gets the north-west corner.
        int half = TangleLayout.CELL / 2;
        double x = region.slot() * TangleLayout.REGION + cell[0] * TangleLayout.CELL + 0.5;
        double z = cell[1] * TangleLayout.CELL + 0.5;
        return new Vec3(x + (from.x < x ? -half : half), from.y,
                z + (from.z < z ? -half : half));
    }

    /**
     * Walks toward the nap spot. When stalled it goes through the nearest
     * door, or is moved to the spot.
     */
    private static void toNap(Guide guide, Vec3 flat, double distance) {
        TamableAnimal pet = guide.pet;
        // Still passing through a door.
        if (guide.phasing > 0) {
            return;
        }
        // The walker aims at the chosen door if there is one, otherwise at the nap spot.
        BlockPos aim = guide.door != null ? guide.door : BlockPos.containing(guide.napAt);
        guide.walker.goTo(aim, SPEED, guide.owner);
        // Reaching the door is handled like a stall, so the door step below runs.
        if (guide.walker.stalled() ||
                (guide.door != null && guide.walker.arrived())) {
            guide.walker.stop();
            Level world = pet.level();
            // On the first stall, the pet looks once for a door near the nap spot; if one is
            // found, the next checks walk to it.
            if (guide.door == null && !guide.doorTried) {
                guide.doorTried = true;
                guide.door = nearestDoor(world, BlockPos.containing(guide.napAt), pet.position());
                if (guide.door != null) {
                    return;
                }
            } else if (guide.door != null && pet.position()
                    .distanceToSqr(Vec3.atBottomCenterOf(guide.door)) < 2.5 * 2.5) {
                // Pass through the door toward the nap spot.
                Vec3 through = guide.napAt.subtract(Vec3.atBottomCenterOf(guide.door))
                        .multiply(1, 0, 1);
                // A door exactly at the nap spot gives no direction, so the pet only turns off
                // collisions where it stands.
                guide.phaseDir = through.lengthSqr() < 1.0E-4 ? Vec3.ZERO
                        : through.normalize();
                guide.phasing = PHASE_TICKS;
                guide.opening = guide.door;
                // The door opens only after the slide: 50 ticks from now, against 25 ticks of
                // sliding.
                guide.openIn = OPEN_AFTER_TICKS;
                // It should sleep at the bed, not at the door.
                guide.door = null;
                pet.getNavigation().stop();
                return;
            }
            // Stalled after a door was already tried, or still too far from the chosen door: the
            // pet is placed on the nap spot directly.
            guide.door = null;
            pet.moveTo(guide.napAt.x, guide.napAt.y, guide.napAt.z, pet.getYRot(), 0);
        }
    }

    /** Moves the pet through a door, and opens that door after a delay. */
    private static void phase(Guide guide) {
        TamableAnimal pet = guide.pet;
        if (guide.phasing > 0) {
            pet.getNavigation().stop();
            // Physics stay off until the last phasing tick; on that tick, collisions and gravity
            // come back.
            pet.noPhysics = --guide.phasing > 0;
            pet.setNoGravity(pet.noPhysics);
            // Slide through with collisions off.
            pet.setDeltaMovement(guide.phaseDir.x * 0.18, 0, guide.phaseDir.z * 0.18);
            // Makes the server send the new velocity to clients.
            pet.hurtMarked = true;
            if (guide.phaseDir != Vec3.ZERO) {
                // Mth.RAD_TO_DEG turns radians into degrees. Minecraft yaw 0 faces +Z, so the
                // angle measured from +X is shifted by 90.
                pet.setYRot((float) (Mth.atan2(guide.phaseDir.z, guide.phaseDir.x) * Mth.RAD_TO_DEG) - 90);
                pet.setYBodyRot(pet.getYRot());
            }
        }
        // Open the door afterwards; it vanishes once a player uses it.
        if (guide.opening != null && --guide.openIn <= 0) {
            Level world = pet.level();
            BlockState state = world.getBlockState(guide.opening);
            // Skipped if the block is no longer a door; a door that is already open stays open and
            // is still registered.
            if (state.getBlock() instanceof DoorBlock door) {
                if (!state.getValue(DoorBlock.OPEN)) {
                    door.setOpen(null, world, state, guide.opening, true);
                }
                // Stored as the packed position of the lower half, which is what vanish looks up.
                VANISHING.add(guide.opening.asLong());
            }
            guide.opening = null;
        }
    }

    /** Removes a door the pet opened when a player uses it. */
    private static InteractionResult vanish(Level world, BlockPos pos) {
        // An upper door half is mapped to the block below, so either half matches the stored lower
        // position.
        BlockPos lower = world.getBlockState(pos).getBlock() instanceof DoorBlock
                && world.getBlockState(pos).getValue(DoorBlock.HALF) ==
                DoubleBlockHalf.UPPER ? pos.below() : pos;
        // Only doors registered in VANISHING are affected, and each one only once.
        if (!VANISHING.remove(lower.asLong())) {
            return InteractionResult.PASS;
        }
        // Sends the change to clients while skipping neighbour shape updates and item drops, so
        // both halves disappear without leaving a door item.
        int flags = 2 | 16 | 32;
        world.setBlock(lower.above(), Blocks.AIR.defaultBlockState(), flags);
        world.setBlock(lower, Blocks.AIR.defaultBlockState(), flags);
        // SUCCESS consumes the use, so the door isn't toggled as well.
        return InteractionResult.SUCCESS;
    }

    /** The lower door half nearest to a point, within 10 blocks of a spot. */
    @Nullable
    private static BlockPos nearestDoor(Level world, BlockPos inside, Vec3 from) {
        // Scans a 21 by 3 by 21 box around the nap spot for lower door halves and keeps the one
        // closest to the pet.
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(inside.offset(-10, -1, -10),
                inside.offset(10, 1, 10))) {
            BlockState state = world.getBlockState(pos);
            if (state.getBlock() instanceof DoorBlock &&
                    state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                double distance = from.distanceToSqr(Vec3.atBottomCenterOf(pos));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = pos.immutable();
                }
            }
        }
        return best;
    }

    /** Walks toward a target, tracking whether the pet is stuck. */
    private static void moveAlong(Guide guide, Vec3 flat, Vec3 target, double distance) {
        // Every walk is paired with a stuck check, since the give-up test in lead depends on stuck
        // being current.
        trackStuck(guide);
        // The target block is walked to at SPEED scaled by pace, and the owner is passed to the
        // walker.
        guide.walker.goTo(BlockPos.containing(target), SPEED * guide.pace, guide.owner);
    }

    /**
     * The head of the first bed found around a spot.
     */
    @Nullable
    private static BlockPos realBedHead(Level world, BlockPos near) {
        // Iteration order decides which bed comes first; a foot part becomes its head by stepping
        // along FACING, which on a bed points from foot to head.
        for (BlockPos pos : BlockPos.betweenClosed(near.offset(-2, -1, -2),
                near.offset(2, 1, 2))) {
            BlockState state = world.getBlockState(pos);
            if (state.getBlock() instanceof BedBlock) {
                return state.getValue(BedBlock.PART) == BedPart.HEAD
                        ? pos.immutable()
                        : pos.relative(state.getValue(BedBlock.FACING))
                        .immutable();
            }
        }
        return null;
    }

    /** At home: waits by the closed door, then hops on the bed and lies down. */
    private static void home(Guide guide, ServerPlayer owner,
            TangleState.Region region, int now) {
        TamableAnimal pet = guide.pet;
        Level world = pet.level();
        // The door is searched once per guide; if none is found, the house counts as open.
        if (!guide.homeDoorFound) {
            guide.homeDoorFound = true;
            guide.homeDoor = homeDoor(world, region, pet.position());
            guide.homeOpen |= guide.homeDoor == null;
        }
        if (!guide.homeOpen && guide.homeDoor != null) {
            BlockState door = world.getBlockState(guide.homeDoor);
            // The door counts as open once it is no longer a door or it is open.
            guide.homeOpen = !(door.getBlock() instanceof DoorBlock) ||
                    door.getValue(DoorBlock.OPEN);
        }

        // Wait by the door until it is opened.
        if (!guide.homeOpen) {
            // homeDoor isn't null here, since homeOpen would be true otherwise; the pet waits on
            // whichever side of the door it is nearer, one block along FACING either way.
            Direction facing = world.getBlockState(guide.homeDoor)
                    .getValue(DoorBlock.FACING);
            Vec3 a = Vec3.atBottomCenterOf(guide.homeDoor.relative(facing));
            Vec3 b = Vec3.atBottomCenterOf(guide.homeDoor.relative(facing.getOpposite()));
            Vec3 spot = a.distanceToSqr(pet.position()) < b.distanceToSqr(pet.position()) ? a : b;
            Vec3 flat = new Vec3(pet.getX(), spot.y, pet.getZ());
            double distance = flat.distanceTo(spot);
            // Within 1.2 blocks of that side, the pet sits, faces the owner and calls.
            if (distance < 1.2) {
                pet.getNavigation().stop();
                pet.setInSittingPose(true);
                pet.getLookControl().setLookAt(owner);
                call(pet, now);
                return;
            }

            pet.setInSittingPose(false);
            moveAlong(guide, flat, spot, distance);
            return;
        }
        // The bed is searched near the position HouseBuilder.trueBed gives for the house at the
        // home cell's corner; with no bed there, the pet simply stands.
        BlockPos head = realBedHead(world, HouseBuilder.trueBed(
                region.house(),
                TangleLayout.corner(region.slot(), region.seed(), 0, 0)));
        if (head == null) {
            return;
        }
        // foot is one block against FACING from the head; bed is the midpoint of both halves
        // raised by 0.5625, the height of a bed's top.
        BlockPos foot = head.relative(world.getBlockState(head).getValue(BedBlock.FACING)
                .getOpposite());
        Vec3 bed = Vec3.atBottomCenterOf(foot)
                .add(Vec3.atBottomCenterOf(head))
                .scale(0.5)
                .add(0, 0.5625, 0);
        Vec3 flat = new Vec3(pet.getX(), bed.y, pet.getZ());
        double distance = flat.distanceTo(bed);
        // Once on the bed, the pet stays there at every check; arriving needs under 0.5 blocks
        // horizontally, ground contact and a height within 0.3 of the bed top, and it snaps the
        // pet to the center once.
        if (guide.onBed || (distance < 0.5 && pet.onGround() &&
                pet.getY() > bed.y - 0.3)) {
            if (!guide.onBed) {
                guide.onBed = true;
                pet.moveTo(bed.x, bed.y, bed.z, pet.getYRot(), 0);
            }
            guide.walker.stop();
            pet.getNavigation().stop();
            lieDown(pet, true);
            pet.getLookControl().setLookAt(owner);
            return;
        }
        lieDown(pet, false);
        pet.setInSittingPose(false);
        // Close but not on the bed, the pet hops 0.48 up and min(0.32, 0.12 + 0.1 * distance)
        // forward, for example 0.22 at 1 block and 0.30 at 1.8.
        if (distance < BED_HOP && pet.onGround()) {
            guide.walker.stop();
            pet.getNavigation().stop();
            Vec3 dir = bed.subtract(flat).normalize();
            double reach = Math.min(0.32, 0.12 + distance * 0.1);
            pet.setDeltaMovement(dir.x * reach, 0.48, dir.z * reach);
            pet.hurtMarked = true;
            pet.setYRot((float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90);
            pet.setYBodyRot(pet.getYRot());
            return;
        }
        // In the air within hop range, the pet is left to land before the next hop.
        if (distance < BED_HOP) {
            return;
        }

        moveAlong(guide, flat, bed, distance);
    }

    /** The real house's lower door half nearest to a point, around the home cell. */
    private static BlockPos homeDoor(Level world, TangleState.Region region, Vec3 from) {
        // Scans absolute y 63 to 71 within 12 blocks of the home cell center for lower door halves
        // inside the real house and keeps the one nearest to from; the result is null if there are
        // none.
        BlockPos center = TangleLayout.cellCenter(region.slot(), region.seed(), 0, 0);
        BlockPos best = null;
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-12, 63 - center.getY(), -12),
                center.offset(12, 71 - center.getY(), 12))) {
            BlockState state = world.getBlockState(pos);
            if (state.getBlock() instanceof DoorBlock &&
                    state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER &&
                    Tangle.inRealHouse(region, pos) &&
                    (best == null || pos.distToCenterSqr(from) <
                            best.distToCenterSqr(from))) {
                best = pos.immutable();
            }
        }
        return best;
    }

    /** Starts a distraction: chasing prey, napping by a bed in a neighbouring cell, or zooming around. */
    private static void distract(Guide guide, ServerPlayer owner,
            TangleState.Region region) {
        TamableAnimal pet = guide.pet;
        RandomSource random = pet.getRandom();
        guide.modeTicks = 0;
        guide.petted = false;
        // Each kind has a one-third chance; a failed prey creation, or a nap with no usable
        // neighbour cell, falls back to ZOOM.
        int pick = random.nextInt(3);
        if (pick == 0) {
            EntityType<? extends PathfinderMob> kind = random.nextBoolean()
                    ? EntityType.RABBIT : EntityType.CHICKEN;
            PathfinderMob prey = kind.create(pet.level());
            if (prey != null) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The prey appears 6 blocks from the pet at y 64; it is invulnerable and tagged,
                // so it is dropped on reload.
                prey.moveTo(pet.getX() + Math.cos(angle) * 6, 64, pet.getZ() + Math.sin(angle) * 6,
                        0, 0);
                prey.setInvulnerable(true);
                prey.addTag(TAG);
                guide.prey = prey;
                pet.level().addFreshEntity(prey);
                guide.mode = Mode.CHASE;
                bark(pet);
                return;
            }
        }
        if (pick == 1) {
            int[] beside = besideCell(region, pet.position(), random);
            if (beside != null) {
                BlockPos center = TangleLayout.cellCenter(region.slot(), region.seed(),
                        beside[0], beside[1]);
                // napAt is a free spot beside the first bed found around the neighbour cell's
                // center, or that center at y 64 if there is none.
                guide.napAt = Vec3.atBottomCenterOf(
                        besideBed((ServerLevel) pet.level(), center));
                // A new nap clears any door from an earlier nap and allows one new door search.
                guide.door = null;
                guide.doorTried = false;
                guide.mode = Mode.NAP;
                return;
            }
        }
        guide.mode = Mode.ZOOM;
    }

    /** Runs the current distraction. */
    private static void distracted(Guide guide, ServerPlayer owner, int now) {
        TamableAnimal pet = guide.pet;
        switch (guide.mode) {
            case CHASE -> {
                PathfinderMob prey = guide.prey;
                // The chase ends when the prey is gone or after 160 ticks, which is 16 checks; the
                // pet then sits and waits.
                if (prey == null || prey.isRemoved() || guide.modeTicks >= CHASE_TICKS) {
                    dropPrey(guide);
                    pet.getNavigation().stop();
                    guide.mode = Mode.WAIT_FOR_CLICK;
                    guide.petted = false;
                    return;
                }
                // The prey runs to a point 8 blocks beyond itself, directly away from the pet; if
                // the two overlap, it runs along +X.
                Vec3 away = prey.position().subtract(pet.position()).multiply(1, 0, 1);
                away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0)
                        : away.normalize();
                Vec3 flee = prey.position().add(away.scale(8));
                prey.getNavigation().moveTo(flee.x, flee.y, flee.z, PREY_SPEED);
                pet.getNavigation().moveTo(prey, CHASE_SPEED);
                // now is a multiple of 10 here, so this barks every fourth check.
                if (now % 40 == 0) {
                    bark(pet);
                }
            }
            case NAP -> {
                Vec3 flat = new Vec3(pet.getX(), guide.napAt.y, pet.getZ());
                double distance = flat.distanceTo(guide.napAt);
                // The nap spot counts as reached within 1.5 blocks horizontally and no more than
                // 0.9 below it; after 640 ticks the pet is placed there anyway.
                if ((distance < 1.5 && pet.getY() > guide.napAt.y - 0.9) ||
                        guide.modeTicks > 640) {
                    pet.getNavigation().stop();
                    if (distance >= 1.5) {
                        // Took too long: move it to the spot.
                        pet.moveTo(guide.napAt.x, guide.napAt.y, guide.napAt.z,
                                pet.getYRot(), 0);
                    }
                    lieDown(pet, true);
                    guide.mode = Mode.WAIT_FOR_CLICK;
                    guide.modeTicks = 0;
                    // napping lets WAIT_FOR_CLICK end on its own after NAP_TICKS.
                    guide.napping = true;
                    guide.petted = false;
                    return;
                }
                pet.setInSittingPose(false);
                toNap(guide, flat, distance);
            }
            case ZOOM -> {
                // modeTicks is 10 on the first check, so new targets come at 10, 40, 70 and 100
                // and the zoom ends at 120: four dashes to random points 5 blocks around the
                // owner.
                if (guide.modeTicks >= ZOOM_LAPS * 30) {
                    guide.mode = Mode.LEAD;
                    return;
                }
                if (guide.modeTicks % 30 == 10) {
                    double angle = pet.getRandom().nextDouble() * Math.PI * 2;
                    pet.getNavigation().moveTo(owner.getX() + Math.cos(angle) * 5, owner.getY(),
                            owner.getZ() + Math.sin(angle) * 5, ZOOM_SPEED);
                    bark(pet);
                }
            }
            case WAIT_FOR_CLICK -> {
                if (pet.distanceTo(owner) < 10) {
                    pet.getLookControl().setLookAt(owner);
                }
                // A lying cat stays lying.
                if (!(pet instanceof Cat cat) || !cat.isLying()) {
                    pet.setInSittingPose(true);
                }
                // Petting, or a nap lasting NAP_TICKS, sends the pet back to leading.
                if (guide.petted || (guide.napping && guide.modeTicks >= NAP_TICKS)) {
                    wake(guide);
                }
            }
            case ASLEEP -> {
                lieDown(pet, true);
                if (guide.petted) {
                    wake(guide);
                    // The first petting plays the Tangle song for the owner.
                    if (!guide.woken) {
                        guide.woken = true;
                        guide.listening = LISTEN_TICKS;
                        if (ServerPlayNetworking.canSend(owner, TangleSongPayload.ID)) {
                            ServerPlayNetworking.send(owner, new TangleSongPayload());
                        }
                    }
                } else if (guide.modeTicks % HINT_EVERY == 0) {
                    // Without petting, lay resets modeTicks to 0 and checks add 10, so the pet
                    // purrs, or makes a fox sleep sound, at volume 1.5 after every 120 ticks of
                    // sleep.
                    pet.level().playSound(null, pet.getX(), pet.getY(), pet.getZ(),
                            pet instanceof Cat ? SoundEvents.CAT_PURR
                                    : SoundEvents.FOX_SLEEP, SoundSource.NEUTRAL,
                            HINT_VOLUME, pet instanceof Cat ? 1.0f : 0.8f);
                }
            }
            default -> guide.mode = Mode.LEAD;
        }
    }

    /** Wakes the pet and goes back to leading. */
    private static void wake(Guide guide) {
        guide.petted = false;
        guide.napping = false;
        guide.mode = Mode.LEAD;
        lieDown(guide.pet, false);
        guide.pet.setInSittingPose(false);
    }

    /**
     * Cats use their own lying flag; other pets sit and take the sitting pose, and stand again
     * when down is false.
     */
    private static void lieDown(TamableAnimal pet, boolean down) {
        if (pet instanceof Cat cat) {
            cat.setLying(down);
        } else {
            pet.setInSittingPose(down);
            pet.setPose(down ? Pose.SITTING : Pose.STANDING);
        }
    }

    /** Moves the pet up out of any block it is inside, onto the floor. */
    private static void onTop(TamableAnimal pet) {
        Level world = pet.level();
        // Moves up one block at a time until the block has no collision shape or the build limit
        // is reached.
        BlockPos.MutableBlockPos pos = pet.blockPosition().mutable();
        while (!world.getBlockState(pos)
                .getCollisionShape(world, pos).isEmpty()
                && pos.getY() < world.getMaxBuildHeight()) {
            pos.move(0, 1, 0);
        }
        double floor = world.getBlockState(pos.below()).getCollisionShape(world, pos.below()).max(Direction.Axis.Y);
        // A partial block below, such as a slab with its top at 0.5, puts the pet on its surface:
        // free space at y 65 over a 0.5-high block gives y 64.5; otherwise the pet goes to pos.y.
        double y = floor > 0 && floor < 1 ? pos.getY() - 1 + floor : (double) pos.getY();
        pet.moveTo(pet.getX(), y, pet.getZ(), pet.getYRot(), 0);
    }

    /** A free spot beside the first bed around a cell center. */
    private static BlockPos besideBed(ServerLevel world, BlockPos center) {
        // Scans a 19 by 9 by 19 box from y 63 to 71 around the cell center; every bed part found
        // is tried, and the first horizontal neighbour with two free blocks over solid ground is
        // returned.
        BlockPos from = new BlockPos(center.getX() - 9, 63, center.getZ() - 9);
        BlockPos to = new BlockPos(center.getX() + 9, 71, center.getZ() + 9);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (!(world.getBlockState(pos).getBlock() instanceof BedBlock)) {
                continue;
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos floor = pos.relative(side);
                if (world.isEmptyBlock(floor) &&
                        world.isEmptyBlock(floor.above()) &&
                        !world.getBlockState(floor.below())
                                .getCollisionShape(world, floor.below()).isEmpty()) {
                    return floor.immutable();
                }
            }
        }
        // No bed with a free side was found.
        return new BlockPos(center.getX(), 64, center.getZ());
    }

    /** Whether the chunks around a position are loaded. */
    private static boolean loadedAround(ServerLevel world, BlockPos pos, int reach) {
        // Samples chunk columns every max(reach, 1) blocks across the square; with reach 0, only
        // the chunk holding pos is checked.
        for (int x = pos.getX() - reach; x <= pos.getX() + reach;
                x += Math.max(reach, 1)) {
            for (int z = pos.getZ() - reach; z <= pos.getZ() + reach;
                    z += Math.max(reach, 1)) {
                if (!world.hasChunk(x >> 4, z >> 4)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void dropPrey(Guide guide) {
        // Discards the prey entity and forgets it; does nothing when there is no prey.
        if (guide.prey != null) {
            guide.prey.discard();
            guide.prey = null;
        }
    }

    private static void bark(TamableAnimal pet) {
        pet.level().playSound(null, pet.getX(), pet.getY(), pet.getZ(),
                pet instanceof Cat ? SoundEvents.CAT_AMBIENT : SoundEvents.WOLF_AMBIENT,
                SoundSource.NEUTRAL, 1.0f, 1.1f);
    }

    /** One step toward the home cell, along the axis with the bigger distance. */
    private static int[] nextCell(int i, int j) {
        // Steps one cell toward home along the axis with the larger distance, with ties going
        // along i: (3, -1) gives (2, -1), (1, 1) gives (0, 1), and then (0, 0).
        if (i == 0 && j == 0) {
            return new int[]{0, 0};
        }
        boolean alongI = Math.abs(i) >= Math.abs(j);
        return alongI ? new int[]{i - Integer.signum(i), j}
                : new int[]{i, j - Integer.signum(j)};
    }

    /** A random neighbouring cell, never the home cell {0,0}. */
    @Nullable
    private static int[] besideCell(TangleState.Region region, Vec3 from,
            RandomSource random) {
        // Moves i or j, with equal chance, by +1 or -1 from the pet's current cell; landing on
        // home yields null, which makes distract zoom instead.
        int i = TangleLayout.cellI(region.slot(), from.x);
        int j = TangleLayout.cellJ(from.z);
        int side = random.nextBoolean() ? 1 : -1;
        int[] cell = random.nextBoolean() ? new int[]{i, j + side}
                : new int[]{i + side, j};
        return cell[0] == 0 && cell[1] == 0 ? null : cell;
    }

    /** Counts checks in which the pet barely moved. */
    private static void trackStuck(Guide guide) {
        // Less than 0.5 blocks of movement since the last check counts as a stuck check; moving
        // more resets the count.
        if (guide.pet.position().distanceToSqr(guide.lastPos) < 0.25) {
            guide.stuck++;
        } else {
            guide.stuck = 0;
            guide.jumped = false;
        }
        guide.lastPos = guide.pet.position();
    }

    /**
     * Whether the pet is below street level.
     */
    private static boolean inPit(TamableAnimal pet) {
        // Street level is taken as y 64, where lay and distract place entities, so anything under
        // 63.5 is in a pit.
        return pet.getY() < 63.5;
    }

    /** Starts a climb toward a point, or over an obstacle. */
    private static void startClimb(Guide guide, Vec3 to, boolean over) {
        guide.climb = to;
        guide.climbOver = over;
        guide.climbTicks = 0;
        guide.ceilingTicks = 0;
        guide.pet.setInSittingPose(false);
    }

    /**
     * Runs every tick while a climb is set. A climb over an obstacle finishes once the pet has
     * landed with no wall contact after 20 ticks; a climb up finishes on the ground within 0.5 of
     * the target height. Either kind also ends when the pet is removed or after 200 ticks.
     */
    private static void climb(Guide guide) {
        TamableAnimal pet = guide.pet;
        Vec3 to = guide.climb;
        boolean there = guide.climbOver
                ? pet.onGround() && !pet.horizontalCollision && guide.climbTicks > 20
                : pet.onGround() && pet.getY() >= to.y - 0.5;
        if (there || pet.isRemoved() || ++guide.climbTicks > CLIMB_TICKS) {
            guide.climb = null;
            // Climbing up to exactly y 64 starts the wait at the edge for the owner.
            guide.waitingAtEdge = there && !pet.isRemoved() &&
                    !guide.climbOver && to.y == 64;
            guide.lastPos = pet.position();
            guide.stuck = 0;
            return;
        }
        pet.getNavigation().stop();
        Vec3 flat = to.subtract(pet.position()).multiply(1, 0, 1);
        // Within 0.3 blocks horizontally, there is no direction left to move in.
        Vec3 dir = flat.lengthSqr() < 0.09 ? Vec3.ZERO : flat.normalize();
        double vy = pet.getDeltaMovement().y;

        // Stuck under a ceiling too long: put it on a free spot near the target.
        if (blockedAbove(pet) && ++guide.ceilingTicks > CEILING_TICKS) {
            guide.climb = null;
            guide.lastPos = pet.position();
            guide.stuck = 0;
            BlockPos top = standingSpot(pet.level(), to);
            if (top != null) {
                pet.moveTo(top.getX() + 0.5, top.getY(), top.getZ() + 0.5,
                        pet.getYRot(), 0);
                pet.setDeltaMovement(Vec3.ZERO);
            }
            return;
        }
        // In order of priority: under a ceiling it backs away from the target and sidesteps,
        // switching side every 40 ticks; against a wall it rises at 0.3; at or above the target
        // height, or on a climb over, it walks at 0.2 and keeps its vertical speed; within 2.5
        // below the target and not rising, it jumps at 0.45; otherwise it creeps at 0.15.
        if (blockedAbove(pet) && dir != Vec3.ZERO) {
            double side = (guide.climbTicks / 40) % 2 == 0 ? 1 : -1;
            pet.setDeltaMovement(-dir.x * 0.2 - dir.z * 0.2 * side, -0.15,
                    -dir.z * 0.2 + dir.x * 0.2 * side);
        } else if (pet.horizontalCollision) {
            pet.setDeltaMovement(dir.x * 0.1, 0.3, dir.z * 0.1);
        } else if (guide.climbOver || pet.getY() >= to.y - 0.5) {
            pet.setDeltaMovement(dir.x * 0.2, vy, dir.z * 0.2);
        } else if (pet.getY() > to.y - 2.5 && vy <= 0.1) {
            pet.setDeltaMovement(dir.x * 0.3, 0.45, dir.z * 0.3);
        } else {
            pet.setDeltaMovement(dir.x * CLIMB_SPEED * 0.5, vy, dir.z * CLIMB_SPEED * 0.5);
        }
        // fallDistance is cleared every climb tick, so landing after a climb counts as no fall.
        pet.fallDistance = 0;
        pet.hurtMarked = true;
        if (dir != Vec3.ZERO) {
            pet.setYRot((float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90);
            pet.setYBodyRot(pet.getYRot());
        }
    }

    @Nullable
    private static BlockPos standingSpot(Level world, Vec3 to) {
        BlockPos center = BlockPos.containing(to);
        // Searches squares of growing radius, 0 to 3, one block up and down, for two free blocks
        // over solid ground.
        for (int r = 0; r <= 3; r++) {
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -1, -r),
                    center.offset(r, 1, r))) {
                if (world.getBlockState(pos).getCollisionShape(world, pos).isEmpty()
                        && world.getBlockState(pos.above()).getCollisionShape(world, pos.above()).isEmpty()
                        && !world.getBlockState(pos.below())
                        .getCollisionShape(world, pos.below())
                        .isEmpty()) {
                    return pos.immutable();
                }
            }
        }
        return null;
    }

    /** Whether a block sits just above the pet's head. */
    private static boolean blockedAbove(TamableAnimal pet) {
        // Tests the block 0.2 above the top of the pet's bounding box, in the pet's center column.
        BlockPos above = BlockPos.containing(pet.getX(),
                pet.getBoundingBox().maxY + 0.2, pet.getZ());
        return !pet.level().getBlockState(above)
                .getCollisionShape(pet.level(), above).isEmpty();
    }

    /** Hops toward a point if there is something to land on two blocks ahead. */
    private static boolean jumpTowards(TamableAnimal pet, Vec3 to) {
        Vec3 flat = to.subtract(pet.position()).multiply(1, 0, 1);
        if (!pet.onGround() || flat.lengthSqr() < 0.01) {
            return false;
        }
        Vec3 dir = flat.normalize();
        Vec3 land = pet.position().add(dir.scale(2));
        BlockPos below = BlockPos.containing(land.x, pet.getY() - 1, land.z);
        if (pet.level().getBlockState(below)
                .getCollisionShape(pet.level(), below).isEmpty()
                && pet.level().getBlockState(below.above())
                .getCollisionShape(pet.level(), below.above())
                .isEmpty()) {
            return false;
        }
        pet.setDeltaMovement(dir.x * 0.35, HOP * 0.125, dir.z * 0.35);
        pet.hurtMarked = true;
        return true;
    }

    private static void call(TamableAnimal pet, int now) {
        // Sounds only on ticks that are multiples of CALL_EVERY; callers pass the server tick, so
        // repeated calls space themselves out.
        if (now % CALL_EVERY == 0) {
            pet.level().playSound(null, pet.getX(), pet.getY(), pet.getZ(),
                    pet instanceof Cat ? SoundEvents.CAT_AMBIENT : SoundEvents.WOLF_WHINE,
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
    }
}
