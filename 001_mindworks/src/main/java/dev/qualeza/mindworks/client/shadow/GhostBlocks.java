package dev.qualeza.mindworks.client.shadow;

import dev.qualeza.mindworks.block.GhostBlock;
import dev.qualeza.mindworks.block.MindworksBlocks;
import dev.qualeza.mindworks.entity.ShadowEntity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side ghost blocks: the world holds a {@link dev.qualeza.mindworks.block.MindworksBlocks#GHOST}
 * block while this tracker remembers the state it shows and the original state it hides.
 *
 * <p>A ghost stands until its lifetime runs out or, once its Shadow is gone, a player comes close;
 * then it fades and the original block is written back.
 */
public final class GhostBlocks {
    /** Distance at which a ghost whose Shadow is gone vanishes as the player approaches. */
    public static final double VANISH_DISTANCE = 5.0;

    /**
     * Squared once so the per-tick distance test needs no square root; 5.0 gives 25.0.
     */
    private static final double VANISH_DISTANCE_SQ = VANISH_DISTANCE * VANISH_DISTANCE;
    /** Ticks a ghost fades over before the real block returns. */
    private static final int FADE_TICKS = 30;
    /**
     * Every ghost write and every restore passes the same flags, so putting a ghost in and taking
     * it out update the world the same way.
     */
    private static final int FLAGS = 18;

    /** One tracked ghost. {@code shown} is what it displays; {@code original} is what it hides. */
    static final class Ghost {
        final BlockState shown;
        final BlockState original;
        /** The shown state's block entity, if its block has one. */
        final @Nullable BlockEntity entity;

        private final ShadowEntity owner;
        private final int lifetime;
        /** Ghosts sharing a group fade together. */
        private final Object group;
        /** Distance² below which the ghost vanishes once its Shadow is gone. */
        private final double vanishSq;
        private int age;
        /** Ticks until the real block returns; negative while still standing. */
        private int fade = -1;

        private Ghost(ClientLevel world, BlockPos pos, BlockState shown, BlockState original,
                ShadowEntity owner, int lifetime, Object group, double vanishSq) {
            this.shown = shown;
            this.original = original;
            this.owner = owner;
            this.lifetime = lifetime;
            this.group = group;
            this.vanishSq = vanishSq;
            // The block entity is built detached and only given the level. It is never written
            // into the world, so it exists only for this record.
            entity = shown.getBlock() instanceof EntityBlock factory
                    ? factory.newBlockEntity(pos, shown) : null;

            if (entity != null) {
                entity.setLevel(world);
            }
        }

        /** No owner, or the owning Shadow was removed or is fading out. */
        private boolean ownerGone() {
            // Ghosts made with a null owner (quiet, fadeAway) always count as ownerless. They give
            // way as soon as the player comes within their vanish distance.
            return owner == null || owner.isRemoved() || owner.isFadingOut();
        }

        /** True once this ghost has started fading. */
        boolean fading() {
            return fade >= 0;
        }

        /** Render opacity: full while standing, easing to 0 as the fade runs out. */
        float alpha(float tickDelta) {
            // fade counts down from FADE_TICKS (30). For example, fade 15 with tickDelta 0.5 gives
            // 14.5 / 30 ≈ 0.48, and the clamp keeps the last partial tick at 0.
            return fading() ? Mth.clamp((fade - tickDelta) / FADE_TICKS, 0.0F, 1.0F) : 1.0F;
        }
    }

    /**
     * Insertion-ordered, so tick visits ghosts in placement order. Keys are made immutable in put.
     * Only get checks the thread; every other accessor assumes the client thread.
     */
    private static final Map<BlockPos, Ghost> GHOSTS = new LinkedHashMap<>();

    // Bind the tracker to the ghost block's state hook as soon as the class loads.
    static {
        // Static hook: whichever tracker class loads last owns GhostBlock.view.
        GhostBlock.view = new GhostBlock.View() {
            @Override
            public @Nullable BlockState real(BlockPos pos) {
                var ghost = get(pos);

                return ghost == null ? null : ghost.original;
            }

            @Override
            public @Nullable BlockState shown(BlockPos pos) {
                var ghost = get(pos);

                // A fading ghost no longer reports its shown state.
                return ghost == null || ghost.fading() ? null : ghost.shown;
            }
        };
    }

    private GhostBlocks() {}

    /** Loads the class, which binds the ghost block view. */
    public static void init() {}

    /** The ghost tracked at a pos, or null. Off the client thread there are no ghosts. */
    static @Nullable Ghost get(BlockPos pos) {
        return Minecraft.getInstance().isSameThread() ? GHOSTS.get(pos) : null;
    }

    /** The shown (ghost) state at a pos, or its real state if nothing is tracked there. */
    public static BlockState shownState(BlockGetter world, BlockPos pos) {
        // The record only counts while the world still holds a ghost block there. A stale record
        // left after the block was replaced falls back to the world's state.
        var ghost = GHOSTS.get(pos);
        var state = world.getBlockState(pos);

        // A fading ghost shows its original state.
        return ghost == null || !state.is(MindworksBlocks.GHOST) ? state
                : ghost.fading() ? ghost.original : ghost.shown;
    }

    /** The real state at a pos. Equal to {@code getBlockState} everywhere but under ghosts. */
    public static BlockState realState(BlockGetter world, BlockPos pos) {
        var ghost = GHOSTS.get(pos);
        var state = world.getBlockState(pos);

        // Only a ghost block still standing in the world hides its original.
        return ghost == null || !state.is(MindworksBlocks.GHOST) ? state : ghost.original;
    }

    /** True while a standing ghost shows air over a non-air original. */
    public static boolean isHidden(BlockPos pos) {
        var ghost = GHOSTS.get(pos);

        return ghost != null && !ghost.fading() && ghost.shown.isAir() && !ghost.original.isAir();
    }

    private static void put(ClientLevel world, BlockPos pos, Ghost ghost) {
        // Callers may pass a mutable pos; a key that changed later would no longer be found.
        GHOSTS.put(pos.immutable(), ghost);
        // The ghost block takes the shown state's light level, so it lights like the block it
        // displays.
        world.setBlock(pos, MindworksBlocks.GHOST.defaultBlockState()
                .setValue(GhostBlock.LIGHT, ghost.shown.getLightEmission()), FLAGS);
    }

    /**
     * Place a ghost at {@code pos}, checking occupancy, the player and support.
     *
     * @param needsSupport whether the shown state must stand on a sturdy block
     * @param owner        the placing Shadow; may be null
     * @param lifetime     ticks before this ghost fades on its own
     * @return whether the ghost was placed
     */
    public static boolean place(ClientLevel world, BlockPos pos, BlockState state,
            boolean needsSupport, ShadowEntity owner, int lifetime) {
        return place(world, pos, state, needsSupport, owner, lifetime, true, null);
    }

    /**
     * Place a ghost without a support check, owner or placement sound. {@code group} ghosts fade
     * together.
     */
    public static boolean placeQuietly(ClientLevel world, BlockPos pos, BlockState state,
            int lifetime, Object group) {
        return place(world, pos, state, false, null, lifetime, false, group);
    }

    private static boolean place(ClientLevel world, BlockPos pos, BlockState state,
            boolean needsSupport, ShadowEntity owner, int lifetime, boolean sound, Object group) {
        // A ghost never shows another ghost block.
        if (state.is(MindworksBlocks.GHOST)) {
            return false;
        }

        var occupant = world.getBlockState(pos);
        var existing = GHOSTS.get(pos);

        // A standing air ghost (a block broken earlier) may be built over.
        var remnant = existing != null && existing.shown.isAir() && !existing.fading()
                && occupant.is(MindworksBlocks.GHOST);
        // Read through shownState, so a ghost can stand on another ghost's displayed block. floor
        // stays null when unused; the short-circuit below never dereferences it then.
        var floor = needsSupport ? shownState(world, pos.below()) : null;

        // Rejects a tracked pos that is not a remnant, an untracked pos holding anything but air
        // or clutter, the player's own space, and missing support.
        if ((existing != null && !remnant) || (existing == null && !occupant.isAir() && !isClutter(world, pos))
                || overlapsPlayer(pos) || (needsSupport && !floor.isFaceSturdy(world, pos.below(), Direction.UP))) {
            return false;
        }

        // Over a broken block, keep pointing at the block that was there first.
        var original = remnant ? existing.original : occupant;

        put(world, pos, new Ghost(world, pos, state, original, owner, lifetime, group, VANISH_DISTANCE_SQ));

        if (sound) {
            var type = state.getSoundType();

            world.playLocalSound(pos, type.getPlaceSound(), SoundSource.BLOCKS,
                    (type.getVolume() + 1.0F) / 4.0F * ShadowSkins.loudness(), type.getPitch() * 0.8F, false);
        }

        return true;
    }

    /**
     * A ghost that starts fading at once while displaying {@code shown}; the fade ends by
     * restoring {@code real}.
     */
    public static void fadeAway(ClientLevel world, BlockPos pos, BlockState shown, BlockState real) {
        if (shown.is(MindworksBlocks.GHOST) || real.is(MindworksBlocks.GHOST)) {
            return;
        }

        // Lifetime 0 and no owner do not matter here: fade is set before the tick can age it.
        var ghost = new Ghost(world, pos, shown, real, null, 0, null, VANISH_DISTANCE_SQ);

        ghost.fade = FADE_TICKS;
        put(world, pos, ghost);
    }

    /** Cover a breakable block with a ghost showing {@code state}. */
    public static boolean replace(ClientLevel world, BlockPos pos, BlockState state,
            ShadowEntity owner, int lifetime) {
        if (!canBreak(world, pos)) {
            return false;
        }

        // Unlike place, there is no player-overlap check and no sound.
        put(world, pos, new Ghost(world, pos, state, world.getBlockState(pos), owner, lifetime,
                null, VANISH_DISTANCE_SQ));

        return true;
    }

    /** Place a sign ghost with its front text pre-filled (up to four lines). */
    public static boolean placeSign(ClientLevel world, BlockPos pos, BlockState sign,
            List<String> lines, ShadowEntity owner, int lifetime) {
        if (!place(world, pos, sign, true, owner, lifetime)) {
            return false;
        }

        // Never null: place just stored a ghost at this pos, and an equal mutable pos finds the
        // immutable key.
        if (GHOSTS.get(pos).entity instanceof SignBlockEntity be) {
            var text = new SignText();

            // Lines past the fourth are dropped. setMessage returns a new SignText, hence the
            // reassignment.
            for (var i = 0; i < Math.min(4, lines.size()); i++) {
                text = text.setMessage(i, Component.literal(lines.get(i)));
            }

            be.setText(text, true);
        }

        return true;
    }

    /** True iff the pos is tracked as a ghost. */
    public static boolean isGhost(BlockPos pos) {
        return GHOSTS.containsKey(pos);
    }

    /**
     * True iff a ghost could safely take this pos's place: non-air, not already tracked, no block
     * entity, no fluid, and a hardness from 0 up to below 10 (so not unbreakable).
     */
    public static boolean canBreak(ClientLevel world, BlockPos pos) {
        var state = world.getBlockState(pos);

        // canBreak also rejects tracked positions, so a ghost is never covered by another through
        // this path. An unbreakable block reports a destroy speed of -1 and fails the >= 0 test.
        return !state.isAir() && !GHOSTS.containsKey(pos) && !state.hasBlockEntity()
                && state.getFluidState().isEmpty()
                && state.getDestroySpeed(world, pos) >= 0.0F
                && state.getDestroySpeed(world, pos) < 10.0F;
    }

    /**
     * A breakable block that breaks instantly and has no collision shape, so a ghost may be placed
     * over it.
     */
    public static boolean isClutter(ClientLevel world, BlockPos pos) {
        var state = world.getBlockState(pos);

        // Only instant-break, collisionless blocks qualify, so nothing solid is ever hidden by
        // place.
        return canBreak(world, pos) && state.getDestroySpeed(world, pos) == 0.0F
                && state.getCollisionShape(world, pos).isEmpty();
    }

    /**
     * Break a block by covering it with an air ghost, with break particles and sound. Breaking a
     * standing non-air ghost removes it and restores its original.
     *
     * @param owner    the Shadow doing the breaking, may be null
     * @param lifetime ticks before the ghost fades
     * @return true if the world changed
     */
    public static boolean breakBlock(ClientLevel world, BlockPos pos, ShadowEntity owner, int lifetime) {
        var ghost = GHOSTS.get(pos);

        // Breaking a ghost that shows a block: drop it and put the original back.
        if (ghost != null && !ghost.shown.isAir() && !ghost.fading()
                && world.getBlockState(pos).is(MindworksBlocks.GHOST)) {
            breakEffects(world, pos, ghost.shown);

            GHOSTS.remove(pos);
            world.setBlock(pos, ghost.original, FLAGS);
            return true;
        }

        if (!canBreak(world, pos)) {
            return false;
        }

        var original = world.getBlockState(pos);

        breakEffects(world, pos, original);
        put(world, pos, new Ghost(world, pos, Blocks.AIR.defaultBlockState(), original,
                owner, lifetime, null, VANISH_DISTANCE_SQ));
        return true;
    }

    /** A {@link #hideQuietly} ghost at the standard vanish distance. */
    public static boolean hideQuietly(ClientLevel world, BlockPos pos, int lifetime, Object group) {
        // replaceQuietly squares it again.
        return hideQuietly(world, pos, lifetime, group, VANISH_DISTANCE);
    }

    /**
     * Hide a breakable block behind an air ghost without effects or owner. {@code vanish} is the
     * distance at which the ghost gives way to a nearby player.
     */
    public static boolean hideQuietly(ClientLevel world, BlockPos pos, int lifetime,
            Object group, double vanish) {
        return replaceQuietly(world, pos, Blocks.AIR.defaultBlockState(), lifetime, group, vanish);
    }

    /**
     * Cover a breakable block with a ghost showing {@code state}, without effects or owner.
     * {@code vanish} is the distance at which the ghost gives way to a nearby player.
     */
    public static boolean replaceQuietly(ClientLevel world, BlockPos pos, BlockState state,
            int lifetime, Object group, double vanish) {
        if (!canBreak(world, pos)) {
            return false;
        }

        put(world, pos, new Ghost(world, pos, state, world.getBlockState(pos), null,
                lifetime, group, vanish * vanish));
        return true;
    }

    /** Break particles and sound for a block. */
    private static void breakEffects(ClientLevel world, BlockPos pos, BlockState state) {
        world.addDestroyBlockEffect(pos, state);

        var type = state.getSoundType();

        world.playLocalSound(pos, type.getBreakSound(), SoundSource.BLOCKS,
                (type.getVolume() + 1.0F) / 4.0F * ShadowSkins.loudness(), type.getPitch() * 0.8F, false);
    }

    /**
     * Client tick: ghosts start fading when their lifetime runs out, or when their Shadow is gone
     * and the player comes within their vanish distance. Once the fade completes the real block
     * returns and the tracker forgets the pos.
     */
    public static void tick(ClientLevel world, LocalPlayer player) {
        // Groups whose members expired this tick; the whole group fades together.
        Set<Object> released = null;
        var it = GHOSTS.entrySet().iterator();

        while (it.hasNext()) {
            var entry = it.next();
            var pos = entry.getKey();
            var ghost = entry.getValue();

            // The ghost block is gone from the world - drop the record, leave the world alone.
            if (!world.getBlockState(pos).is(MindworksBlocks.GHOST)) {
                it.remove();
                continue;
            }

            if (ghost.fading()) {
                // Pre-decrement, so a fade of 30 restores on the 30th tick after it starts.
                if (--ghost.fade <= 0) {
                    it.remove();
                    world.setBlock(pos, ghost.original, FLAGS);
                }

                continue;
            }

            // Age only grows while standing. With lifetime 100 the ghost expires on its 101st
            // tick, and the distance test is skipped once age alone expires it.
            var expired = ++ghost.age > ghost.lifetime
                    || (ghost.ownerGone() && pos.distToCenterSqr(player.position()) < ghost.vanishSq);

            if (expired) {
                // Grouped ghosts are not faded here. The second pass below also reaches members
                // already visited earlier in this loop.
                if (ghost.group != null) {
                    if (released == null) {
                        released = new HashSet<>();
                    }

                    released.add(ghost.group);
                } else {
                    ghost.fade = FADE_TICKS;
                }
            }
        }

        if (released != null) {
            // Only fields change in this pass, so iterating the values is safe without an
            // iterator.
            for (var ghost : GHOSTS.values()) {
                if (!ghost.fading() && released.contains(ghost.group)) {
                    ghost.fade = FADE_TICKS;
                }
            }
        }
    }

    /** True iff the local player's bounding box overlaps this block. */
    private static boolean overlapsPlayer(BlockPos pos) {
        var player = Minecraft.getInstance().player;

        // AABB(pos) is the full unit cube of the block.
        return player != null && player.getBoundingBox().intersects(new AABB(pos));
    }

    /** Forget every ghost without writing the real blocks back. */
    public static void clear() {
        // Ghost blocks stay in the world with no record. The views then report null for them, and
        // tick never restores them.
        GHOSTS.clear();
    }
}
