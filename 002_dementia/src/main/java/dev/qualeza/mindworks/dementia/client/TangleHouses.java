package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.qualeza.mindworks.block.MindworksBlocks;
import dev.qualeza.mindworks.client.BlockChanges;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.client.shadow.GhostBlockRenderer;
import dev.qualeza.mindworks.client.shadow.GhostBlocks;
import dev.qualeza.mindworks.dementia.net.TangleOpenCellPayload;
import dev.qualeza.mindworks.dementia.net.TangleRegionPayload;
import dev.qualeza.mindworks.dementia.tangle.HouseBuilder;
import dev.qualeza.mindworks.dementia.tangle.HouseTemplate;
import dev.qualeza.mindworks.dementia.tangle.TangleLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-side copies of the remembered house, drawn in the cells of the tangle around the player. */
public final class TangleHouses {
    private TangleHouses() {}

    private static final int MIN_RADIUS = 3;
    private static final int MAX_RADIUS = 8;
    private static final double REACH = 5.0;
    private static final int MESSAGE_COOLDOWN = 20;
    private static final float SKY_PITCH = -30.0F;

    // The tilt range of drifting houses, and how far they sway about it.
    private static final float FLOAT_TILT_MIN = 0.14F;
    private static final float FLOAT_TILT_MAX = 0.6F;
    private static final float FLOAT_SWAY = 0.07F;

    // A lean a seeded share of the solid houses keep permanently.
    private static final float SOLID_LEAN_MIN = 0.035F;
    private static final float SOLID_LEAN_MAX = 0.1F;
    private static final float SOLID_LEAN_ODDS = 0.6F;

    private static final Map<Long, Copy> COPIES = new HashMap<>();
    /** Plots filling in — see {@link Growing}. */
    private static final Map<Long, Growing> GROWING = new HashMap<>();

    /** A growing plot is re-meshed at most once in this many ticks. */
    private static final int GROW_MESH_TICKS = 8;
    /** How much a fading plot's opacity drops each tick. */
    private static final float GROW_FADE_STEP = 1.0F / 60.0F;

    // How high a cell's house must be lifted before a plot may grow beneath it.
    private static final int GROW_CLEARANCE = 16;

    /** A plot fills in over about this many placements. */
    private static final int BLOCKS_PER_PLACE = 750;

    private static final Set<Long> HIDDEN = ConcurrentHashMap.newKeySet();
    private static final Set<Long> OPEN = new HashSet<>();

    /** Whether hidden blocks are currently hidden; read through {@link #hides}, possibly off the client thread. */
    private static volatile boolean hiding;

    private static @Nullable Region region;
    private static ClientLevel world;
    private static boolean usePressed;
    private static int messageCooldown;
    private static boolean attackPressed;

    private record Region(int slot, long seed, HouseTemplate house, UUID owner, float severity) {}

    /** A drawn house: the copied layout, its buffers, and the fixed choices that shape its life. */
    private static final class Copy {
        final BlockPos origin;
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        /** Per-block vertical offset and height scale applied when meshing. */
        final Map<BlockPos, float[]> stretched = new HashMap<>();
        final List<BlockEntity> entities = new ArrayList<>();
        /** Blocks gnawed away; shown again along with the rest when the copy is dropped. */
        final Set<BlockPos> gnawed = new HashSet<>();
        final boolean solid;
        final boolean drifts;

        /** The house is drawn upside down. */
        boolean flipped;
        boolean dirty;

        /** Each copy shimmers a little out of phase with its neighbours. */
        final float phase;
        final float speed;
        /** Three phase and speed pairs driving the drift and the sway. */
        final float[] wander = new float[6];
        /** A fixed tilt off the world's own axes: on every drifting house and a seeded share of solid ones. */
        final float yaw;
        final float pitch;
        final float roll;

        AABB box;
        @Nullable VertexBuffer mesh;

        /** Opacity factor; drops towards zero while a growing plot fades away. */
        float fade = 1.0F;

        Copy(BlockPos origin, HouseBuilder.Variant variant, long seed) {
            // A solid house never drifts and any other house always does.
            this(origin, variant.solid(), !variant.solid(), seed);
        }

        /** Every seeded choice is made here, so the same seed always gives the same look. */
        Copy(BlockPos origin, boolean solid, boolean drifts, long seed) {
            this.origin = origin;
            this.solid = solid;
            this.drifts = drifts;
            RandomSource random = RandomSource.create(seed);
            this.phase = random.nextFloat() * Mth.TWO_PI;
            // Example: at 0.02 the shimmer repeats about every 314 ticks.
            this.speed = 0.01F + random.nextFloat() * 0.02F;
            for (int k = 0; k < wander.length; k++) {
                // Even entries are phases in radians; odd ones are speeds of 0.004 to 0.01 per
                // tick. Example: at 0.007 a full cycle takes about 2π / 0.007, roughly 900 ticks.
                wander[k] = (k % 2 == 0) ? random.nextFloat() * Mth.TWO_PI : 0.004F + random.nextFloat() * 0.006F;
            }
            if (drifts) { // a lean to either hand, turned once to a seeded heading
                this.yaw = random.nextFloat() * Mth.TWO_PI;
                this.pitch = tilt(random, FLOAT_TILT_MIN, FLOAT_TILT_MAX);
                // Roll ranges from 0.07 to 0.6 radians, to either side.
                this.roll = tilt(random, 0.07F, FLOAT_TILT_MAX);
            } else if (solid && random.nextFloat() < SOLID_LEAN_ODDS) {
                this.yaw = 0;
                this.pitch = tilt(random, SOLID_LEAN_MIN, SOLID_LEAN_MAX);
                // Solid houses roll by at most 0.06 radians.
                this.roll = tilt(random, 0, 0.060000002F);
            } else this.pitch = this.roll = this.yaw = 0;
        }

        /** A magnitude between min and max, with a random sign. */
        private static float tilt(RandomSource random, float min, float max) {
            float offset = min + random.nextFloat() * (max - min);
            return random.nextBoolean() ? offset : -offset;
        }

        /** How a house sits at a given moment: a turn in place, then moved along by the drift. */
        Frame frame(float time) {
            // With no box yet or no tilt, the pivot is the origin and the turn is the identity.
            if (box == null || (yaw == 0 && pitch == 0 && roll == 0)) {
                return new Frame(Vec3.atLowerCornerOf(origin), drift(time), new Quaternionf());
            }
            Vec3 center = box.getCenter();
            // Drifting houses turn about their middle; solid ones about the middle of their floor,
            // so a leaning house stays on its ground.
            Vec3 pivot = drifts ? center : new Vec3(center.x, box.minY, center.z);
            // Drifting houses sway a little about their fixed tilt; solid ones hold still.
            float sway = drifts ? FLOAT_SWAY : 0;
            Quaternionf turn = new Quaternionf()
                    .rotateY(yaw)
                    .rotateX(pitch + sway * Mth.sin(time * wander[1] * 1.7F + wander[2]))
                    .rotateZ(roll + sway * Mth.cos(time * wander[3] * 1.3F + wander[4]));
            return new Frame(pivot, drift(time), turn);
        }

        /** A box holding every place this house can stand at the given moment. */
        AABB reach(float time) {
            Frame f = frame(time);
            // Untilted, the box only moves with the drift. Tilted, a cube about the pivot is used:
            // for a 10 by 8 by 12 box, r is 30 and the cube reaches 15 out from the pivot on every
            // side.
            if (f.turn().equals(new Quaternionf())) return box.move(f.drift());
            double r = box.getXsize() + box.getYsize() + box.getZsize();
            return new AABB(f.pivot(), f.pivot()).inflate(r * 0.5).move(f.drift());
        }

        float alpha(float time) {
            // Opacity swings between 0.30 and 0.90.
            return 0.30F + 0.60F * (0.5F + 0.5F * Mth.sin(time * speed + phase));
        }

        /** A slow wandering offset; zero for houses that don't drift. */
        Vec3 drift(float time) {
            if (!drifts) return Vec3.ZERO;
            return new Vec3(
                    3.0 * Mth.sin(time * wander[1] + wander[0]),
                    Mth.sin(time * wander[3] + wander[2]),
                    3.0 * Mth.cos(time * wander[5] + wander[4]));
        }

        void closeMesh() {
            if (mesh != null) {
                mesh.close();
                mesh = null;
            }
        }
    }

    /** A house filling in: the whole build is known at once, handed over a slice at a time. */
    private static final class Growing {
        final Copy copy;
        /** Block by block, bottom layer first, shuffled within each layer. */
        final List<Map.Entry<BlockPos, BlockState>> order;
        /** The middle of the plot at floor height. */
        final Vec3 center;
        int next;
        long meshed;
        /** Set once the plot starts fading out. */
        boolean fading;

        Growing(Copy copy, List<Map.Entry<BlockPos, BlockState>> order, Vec3 center) {
            this.copy = copy;
            this.order = order;
            this.center = center;
        }
    }

    public static void init() {
        // A new region: every copy is rebuilt from its house and seed.
        ClientPlayNetworking.registerGlobalReceiver(
                TangleRegionPayload.ID, (payload, context) -> {
                    // Opened cells belong to the old region, so they are forgotten before the new
                    // one is set.
                    OPEN.clear();
                    clear();
                    region = new Region(
                            payload.slot(),
                            payload.seed(),
                            HouseTemplate.fromNbt(payload.house(), context.client().getConnection().registryAccess()),
                            payload.owner(),
                            payload.severity());
                });
        // A cell opened: its copy goes and is not built again.
        ClientPlayNetworking.registerGlobalReceiver(
                TangleOpenCellPayload.ID,
                (payload, context) -> {
                    long key = TangleLayout.key(payload.i(), payload.j());
                    OPEN.add(key);
                    Copy copy = COPIES.remove(key);
                    if (copy != null) drop(copy);
                });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            OPEN.clear();
            clear();
            region = null;
        });
        ClientTickEvents.END_CLIENT_TICK.register(TangleHouses::tick);
        TestTriggers.register("tangle_grow", TangleHouses::testGrow);
        BlockChanges.register(TangleHouses::changed);
        // Block entities draw after the entities, the baked meshes after the translucent pass.
        WorldRenderEvents.AFTER_ENTITIES.register(TangleHouses::drawEntities);
        WorldRenderEvents.AFTER_TRANSLUCENT.register(TangleHouses::drawMeshes);
    }

    private static void clear() {
        // Growing plots are never solid and hide nothing, so closing their meshes is enough.
        COPIES.values().forEach(TangleHouses::drop);
        COPIES.clear();
        GROWING.values().forEach(g -> g.copy.closeMesh());
        GROWING.clear();
    }

    /** Whether this block's real form should stay hidden while the tangle draws over it. */
    public static boolean hides(BlockPos pos) {
        return hiding && HIDDEN.contains(pos.asLong());
    }

    /** Close the copy's mesh and show the real blocks it hid again. */
    private static void drop(Copy copy) {
        copy.closeMesh();
        // Only solid copies ever add to HIDDEN, so nothing else has blocks to show again; an empty
        // solid copy has nothing hidden either.
        if (!copy.solid || (copy.blocks.isEmpty() && copy.gnawed.isEmpty())) return;
        copy.blocks.keySet().forEach(pos -> HIDDEN.remove(pos.asLong()));
        copy.gnawed.forEach(pos -> HIDDEN.remove(pos.asLong()));
        rerender(copy);
    }

    /** Mark the copy's box dirty, so blocks hidden or shown again are redrawn. */
    private static void rerender(Copy copy) {
        Minecraft client = Minecraft.getInstance();
        if (client.levelRenderer == null || client.level == null || copy.box == null) return;
        client.levelRenderer.setBlocksDirty(
                (int) copy.box.minX,
                (int) copy.box.minY,
                (int) copy.box.minZ,
                (int) copy.box.maxX,
                (int) copy.box.maxY,
                (int) copy.box.maxZ);
    }

    /**
     * A real block change in the tangle: a solid copy stops covering a block that no longer matches
     * it, and a block broken or replaced by something soft fades away as a ghost.
     */
    private static void changed(ClientLevel world, BlockPos pos, BlockState before, BlockState after) {
        if (!TangleShadows.inTangle(world)) return;
        for (Copy copy : COPIES.values()) {
            BlockState expected = copy.blocks.get(pos);
            // Block states are shared instances, so comparing by identity compares the states.
            if (!copy.solid || expected == null || expected == after) continue;
            // The real block differs from the copy's: the copy gives it up and stops hiding it.
            copy.blocks.remove(pos);
            HIDDEN.remove(pos.asLong());
            copy.dirty = true;
        }
        // A ghost is left only when the block type changes, to air or something replaceable; a
        // ghost itself never leaves one.
        if (!before.isAir() && !before.is(MindworksBlocks.GHOST) && before.getBlock() != after.getBlock()) {
            if (after.isAir() || after.canBeReplaced()) {
                GhostBlocks.fadeAway(world, pos, before, after);
            }
        }
    }

    private static boolean active() {
        return region != null && TangleShadows.inTangle(world);
    }

    private static void tick(Minecraft client) {
        if (client.level != world) {
            clear();
            world = client.level;
        }
        // Published before anything else moves, so the meshing this tick triggers already reads it.
        hiding = active();
        if (!active() || client.player == null) return;

        // Ground far enough to look across, never past what the renderer keeps anyway.
        int radius = Mth.clamp(client.options.getEffectiveRenderDistance() * 16 / 24, MIN_RADIUS, MAX_RADIUS);
        int pi = TangleLayout.cellI(region.slot(), client.player.getX());
        int pj = TangleLayout.cellJ(client.player.getZ());

        var it = COPIES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // A key holds i in its high 32 bits and j in its low 32 bits; the casts take them back
            // apart.
            int i = (int) (entry.getKey() >> 32);
            int j = (int) (long) entry.getKey();
            // Copies are built only within radius but dropped only beyond radius + 1, so a cell at
            // the edge is not dropped and rebuilt each time the player steps back and forth across
            // a cell line.
            if (Math.abs(i - pi) > radius + 1 || Math.abs(j - pj) > radius + 1) {
                drop(entry.getValue());
                it.remove();
            }
        }

        // At most one changed copy is re-meshed per tick.
        for (Copy copy : COPIES.values()) {
            if (copy.dirty) {
                copy.dirty = false;
                mesh(copy);
                break;
            }
        }
        tickGrowing(pi, pj, radius);

        buildNearest(pi, pj, radius);
        interact(client);
    }

    /** One fresh copy a tick, nearest cell first. */
    private static void buildNearest(int pi, int pj, int radius) {
        int bi = 0;
        int bj = 0;
        int best = Integer.MAX_VALUE;
        for (int i = pi - radius; i <= pi + radius; i++) {
            for (int j = pj - radius; j <= pj + radius; j++) {
                int distance = (i - pi) * (i - pi) + (j - pj) * (j - pj);
                // The cell at i 0, j 0 is never built; of cells equally near, the first one
                // scanned wins because the comparison is strict.
                if ((i != 0 || j != 0)
                        && distance < best
                        && !COPIES.containsKey(TangleLayout.key(i, j))
                        && !OPEN.contains(TangleLayout.key(i, j))) {
                    best = distance;
                    bi = i;
                    bj = j;
                }
            }
        }
        if (best != Integer.MAX_VALUE) {
            COPIES.put(TangleLayout.key(bi, bj), build(bi, bj));
        }
    }

    /** Copy one cell's house out of the layout, exactly as the server places it. */
    private static Copy build(int i, int j) {
        HouseBuilder.Variant variant = HouseBuilder.Variant.forCell(region.seed(), i, j);
        BlockPos corner = TangleLayout.corner(region.slot(), region.seed(), i, j);
        Copy copy = new Copy(corner, variant, variant.seed());
        copy.flipped = variant.upsideDown();

        // The ground layers of an unlifted house are kept aside; a block standing on them takes the
        // ground block under it along into the copy.
        Map<BlockPos, BlockState> ground = new HashMap<>();
        HouseBuilder.forEachBlock(region.house(), corner, variant, (pos, state, layer, lift) -> {
            // With no lift, layers 0 to 2 always count as ground, and layer 3 only for dirt, sand
            // and gravel; anything else on layer 3 is part of the house.
            if (lift == 0 && (layer < 3 || (layer == 3 && (state.is(BlockTags.DIRT) || state.is(Blocks.SAND)
                    || state.is(Blocks.GRAVEL))))) {
                ground.put(pos.immutable(), state);
                return;
            }
            if (state.isAir()) return;
            // Only ground already visited can be found here, so a block takes its ground along
            // only if forEachBlock reaches the layer below before the one above.
            BlockState under = ground.get(pos.below());
            if (under != null && !under.isAir()) {
                if (state.is(Blocks.SNOW)) return; // snow lying on the ground is left out
                copy.blocks.put(pos.below(), under);
            }
            copy.blocks.put(pos.immutable(), state);
        });

        // No blocks: no mesh, nothing hidden, and a zero-size box at the corner.
        if (copy.blocks.isEmpty()) {
            // Nothing to draw: an empty box at the corner.
            copy.box = new AABB(Vec3.atLowerCornerOf(corner), Vec3.atLowerCornerOf(corner));
            return copy;
        }
        mesh(copy);
        // Hidden only after meshing; real snow is never hidden.
        if (copy.solid) {
            copy.blocks
                    .keySet()
                    .stream()
                    .filter(pos -> !keepsReal(pos))
                    .forEach(pos -> HIDDEN.add(pos.asLong()));
            rerender(copy);
        }
        return copy;
    }

    /** Bake the copy's faces, and keep the block entities to be drawn live. */
    private static void mesh(Copy copy) {
        copy.closeMesh();
        copy.entities.clear();
        BlockPos corner = copy.origin;
        Minecraft client = Minecraft.getInstance();
        BlockRenderDispatcher renderer = client.getBlockRenderer();
        // The view holds only the copy's blocks, so faces between copy blocks are culled while
        // faces against real blocks are drawn.
        BlockAndTintGetter view = new View(world, copy.blocks);
        PoseStack matrices = new PoseStack();
        RandomSource random = RandomSource.create();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        // The builder starts at 262,144 bytes and is freed once the mesh is uploaded.
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(1 << 18)) {
            BufferBuilder buffer = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            for (var entry : copy.blocks.entrySet()) {
                BlockPos pos = entry.getKey();
                BlockState state = entry.getValue();
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
                // Where real snow lies, the world draws the block and the copy stays out.
                if (state.getRenderShape() == RenderShape.MODEL && !keepsReal(pos)) {
                    matrices.pushPose();
                    // Vertices are relative to the origin; drawMeshes moves them back into place,
                    // which keeps the float coordinates small.
                    matrices.translate(pos.getX() - corner.getX(), pos.getY() - corner.getY(), pos.getZ() - corner.getZ());
                    // A block stretched on request keeps that offset and height.
                    float[] stretch = copy.stretched.get(pos);
                    if (stretch != null) {
                        matrices.translate(0, stretch[0], 0);
                        // Scaled after the raise, so the height scale runs from the block's own
                        // bottom.
                        matrices.scale(1, stretch[1], 1);
                    }
                    // A full copy block over a shorter real block takes on the real block's height.
                    BlockState real = world.getBlockState(pos);
                    VoxelShape shape = real.getShape(world, pos);
                    // Example: a bottom slab spans 0 to 0.5, so the copy block is drawn from 0
                    // with height 0.5; a top slab gives offset 0.5 and height 0.5. Full-height
                    // real blocks, block entities and copy blocks that are not solid-rendered are
                    // left as they are.
                    if (!real.isAir()
                            && real != state
                            && !(real.getBlock() instanceof EntityBlock)
                            && !shape.isEmpty()
                            && state.isSolidRender(view, pos)
                            && (shape.min(Direction.Axis.Y) > 0 || shape.max(Direction.Axis.Y) < 1)) {
                        double low = shape.min(Direction.Axis.Y);
                        matrices.translate(0, low, 0);
                        matrices.scale(1, (float) (shape.max(Direction.Axis.Y) - low), 1);
                    }
                    // Each block is turned about its own centre after any stretch, so the house
                    // stays in its cells while every block is drawn upside down.
                    if (copy.flipped) turnOver(matrices);
                    // Side culling against neighbours is off for flipped copies, whose up and down
                    // faces have swapped places.
                    renderer.renderBatched(state, pos, view, matrices, buffer, !copy.flipped, random);
                    matrices.popPose();
                }
                if (state.getBlock() instanceof EntityBlock provider) {
                    // A fresh block entity on every re-mesh, kept only if something can draw it;
                    // it is given the level but never added to it.
                    BlockEntity be = provider.newBlockEntity(pos, state);
                    if (be != null && client.getBlockEntityRenderDispatcher().getRenderer(be) != null) {
                        be.setLevel(world);
                        copy.entities.add(be);
                    }
                }
            }

            // Null when no face was written, for instance when every block keeps the real one or
            // has no model; the copy then has no mesh and drawMeshes skips it.
            MeshData built = buffer.build();
            if (built != null) {
                copy.mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
                copy.mesh.bind();
                copy.mesh.upload(built);
                VertexBuffer.unbind();
            }
        }

        // An emptied copy keeps its previous box rather than a box with inverted bounds.
        if (!copy.blocks.isEmpty()) {
            copy.box = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        }
    }

    /** Real snow stays: the copy neither hides it nor draws over it. */
    private static boolean keepsReal(BlockPos pos) {
        return world.getBlockState(pos).is(Blocks.SNOW);
    }

    /** Turn a block upside down about its own center. */
    private static void turnOver(PoseStack matrices) {
        matrices.translate(0.5, 0.5, 0.5);
        matrices.mulPose(Axis.XP.rotationDegrees(180.0F));
        matrices.translate(-0.5, -0.5, -0.5);
    }

    /** A surface height, and the key of the copy it belongs to. */
    public record Spot(double y, long copy) {}

    /** The lowest bottom face of any copy in this column, from {@code above} up to 48 blocks higher. */
    public static @Nullable Spot underside(int x, int z, int above) {
        Spot best = null;
        for (var entry : COPIES.entrySet()) {
            for (int y = above; y < above + 48; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!entry.getValue().blocks.containsKey(pos) || entry.getValue().blocks.containsKey(pos.below())) continue;
                if (best == null || y < best.y()) best = new Spot(y, entry.getKey());
                break;
            }
        }
        return best;
    }

    /** The highest top of any copy in this column, above {@code above} and up to 48 blocks higher. */
    public static @Nullable Spot roof(int x, int z, int above) {
        Spot best = null;
        for (var entry : COPIES.entrySet()) {
            for (int y = above + 48; y > above; y--) {
                if (!entry.getValue().blocks.containsKey(new BlockPos(x, y, z))) continue;
                if (best == null || y + 1 > best.y()) best = new Spot(y + 1, entry.getKey());
                break;
            }
        }
        return best;
    }

    /** The region's slot, while the tangle is active. */
    public static @Nullable Integer slot() {
        return active() ? region.slot() : null;
    }

    public static @Nullable UUID owner() {
        return active() ? region.owner() : null;
    }

    /** The owner's severity, while the player is in someone else's tangle; otherwise zero. */
    public static float borrowedSeverity() {
        Minecraft client = Minecraft.getInstance();
        return active() && client.player != null && !region.owner().equals(client.player.getUUID())
                ? region.severity() : 0.0F;
    }

    /** Whether a cell other than the middle one holds no solid house. */
    public static boolean openCell(int i, int j) {
        return active()
                && (i != 0 || j != 0)
                && !HouseBuilder.Variant.forCell(region.seed(), i, j).solid();
    }

    /** Beds of solid copies near a point that still stand in the real world. */
    public static List<BlockPos> beds(Vec3 near, double radius) {
        List<BlockPos> beds = new ArrayList<>();
        if (!active()) return beds;
        BlockPos bed = region.house().bed();
        for (var entry : COPIES.entrySet()) {
            Copy copy = entry.getValue();
            int i = (int) (entry.getKey() >> 32);
            int j = (int) (long) entry.getKey();
            HouseBuilder.Variant variant = HouseBuilder.Variant.forCell(region.seed(), i, j);
            if (!copy.solid) continue;
            // The bed is looked up at each lift of the variant, and counts only while the same
            // block still stands in the real world.
            for (int lift : HouseBuilder.lifts(variant)) {
                BlockPos pos = HouseBuilder.place(copy.origin, variant, lift, bed.getX(), bed.getY(), bed.getZ());
                BlockState state = copy.blocks.get(pos);
                if (state == null || !(state.getBlock() instanceof BedBlock)) continue;
                if (!world.getBlockState(pos).is(state.getBlock())) continue;
                if (pos.closerToCenterThan(near, radius)) beds.add(pos);
            }
        }
        return beds;
    }

    /**
     * A random wall block of a nearby solid copy, one or two above y 63, with a free two-high spot
     * on its outer side at floor level. Chosen with {@code random}.
     */
    public static @Nullable Wall wall(Vec3 near, double radius, RandomSource random) {
        if (!active()) return null;
        List<Wall> walls = new ArrayList<>();
        for (Copy copy : COPIES.values()) {
            if (!copy.solid || copy.box == null) continue;
            if (copy.box.getCenter().distanceToSqr(near) > radius * radius) continue;
            Vec3 center = copy.box.getCenter();
            for (Map.Entry<BlockPos, BlockState> block : copy.blocks.entrySet()) {
                BlockPos pos = block.getKey();
                // Only blocks at y 64 or 65 qualify; stand is brought down to y 64. Example: a
                // wall block at y 65 gives above = 2 and a stand one block lower.
                int above = pos.getY() - 63;
                if (above < 1 || above > 2) continue;
                if (!block.getValue().isSolidRender(world, pos)) continue;
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    BlockPos stand = pos.relative(side).below(above - 1);
                    if (copy.blocks.containsKey(stand) || copy.blocks.containsKey(stand.above())) continue;
                    // Only the side facing away from the house's middle.
                    if (Vec3.atCenterOf(stand).distanceToSqr(center) <= Vec3.atCenterOf(pos).distanceToSqr(center))
                        continue;
                    // Both cells free of collision in the real world.
                    if (!world.getBlockState(stand).getCollisionShape(world, stand).isEmpty())
                        continue;
                    if (!world.getBlockState(stand.above())
                            .getCollisionShape(world, stand.above())
                            .isEmpty()) continue;
                    walls.add(new Wall(pos, stand));
                }
            }
        }
        return walls.isEmpty() ? null : walls.get(random.nextInt(walls.size()));
    }

    /** A wall block and a free spot beside it to stand in. */
    public record Wall(BlockPos block, BlockPos stand) {}

    /** A door or chest in a copy, at the position it is drawn at. */
    public record Usable(Vec3 pos, BlockState state) {}

    public static List<Usable> usables(Vec3 near, double radius) {
        List<Usable> found = new ArrayList<>();
        if (!active()) return found;
        float time = world.getGameTime();
        for (Copy copy : COPIES.values()) {
            Frame frame = copy.frame(time);
            for (var block : copy.blocks.entrySet()) {
                BlockState state = block.getValue();
                // Only the lower half of a door counts, so each door is listed once; chests
                // include barrels.
                boolean door = state.getBlock() instanceof DoorBlock
                        && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
                // The block's middle, where the copy is drawn right now.
                Vec3 pos = frame.apply(Vec3.atCenterOf(block.getKey()));
                if (!door && !kind(state).equals("chest")) continue;
                if (!pos.closerThan(near, radius)) continue;
                found.add(new Usable(pos, state));
            }
        }
        return found;
    }

    /** Keys of the copies whose box, grown by {@code radius}, holds the point. */
    public static List<Long> copiesNear(Vec3 near, double radius) {
        List<Long> keys = new ArrayList<>();
        for (var entry : COPIES.entrySet()) {
            AABB box = entry.getValue().box;
            // The box here is the unmoved one; drift and tilt are not applied.
            if (box != null && box.inflate(radius).contains(near)) keys.add(entry.getKey());
        }
        return keys;
    }

    /** A copy's bounds, or null if there is no such copy. */
    public static @Nullable AABB copyBox(long key) {
        Copy copy = COPIES.get(key);
        return copy == null ? null : copy.box;
    }

    /** A read-only view of a copy's blocks. */
    public static @Nullable Map<BlockPos, BlockState> copyBlocks(long key) {
        Copy copy = COPIES.get(key);
        // The view follows later changes to the copy.
        return copy == null ? null : Collections.unmodifiableMap(copy.blocks);
    }

    /** Set one block of a copy, or remove it for air, and re-mesh the copy. */
    public static void setCopyBlock(long key, BlockPos pos, BlockState state) {
        Copy copy = COPIES.get(key);
        if (copy == null) return;
        if (state.isAir()) copy.blocks.remove(pos);
        else copy.blocks.put(pos.immutable(), state);
        copy.dirty = true;
    }

    /** Draw one block of a copy raised by {@code lift} and scaled in height by {@code scale}. */
    public static void stretchCopyBlock(long key, BlockPos pos, float lift, float scale) {
        Copy copy = COPIES.get(key);
        if (copy == null) return;
        copy.stretched.put(pos.immutable(), new float[] {lift, scale});
        copy.dirty = true;
    }

    /** What a block in the tangle is pretending to be, wherever it stands. */
    public static @Nullable BlockState copyBlock(BlockPos pos) {
        // Where copies overlap, whichever one the map visits first wins; plots still growing are
        // not consulted.
        for (Copy copy : COPIES.values()) {
            BlockState state = copy.blocks.get(pos);
            if (state != null) return state;
        }
        return null;
    }

    /** Remove a block from every copy holding it, remembering it as gnawed. */
    public static void gnaw(BlockPos pos) {
        for (Copy copy : COPIES.values()) {
            // The real block stays in HIDDEN after a gnaw, so it stays hidden while the copy no
            // longer draws it; drop shows it again through the gnawed set.
            if (copy.blocks.remove(pos) != null) {
                copy.gnawed.add(pos.immutable());
                copy.dirty = true;
            }
        }
    }

    /** Whether the region's template is an actual house. */
    public static boolean houseRemembered() {
        return active() && region.house().isHouse();
    }

    public static boolean canGrow(int i, int j) {
        if (!openCell(i, j) || GROWING.containsKey(TangleLayout.key(i, j))) return false;
        // An empty cell is free; a lifted house only when it is raised clear enough.
        HouseBuilder.Variant variant = HouseBuilder.Variant.forCell(region.seed(), i, j);
        return variant.empty() || variant.lift() >= GROW_CLEARANCE;
    }

    /**
     * Start a plot growing in a cell: the house placed upright at a random turn, its blocks above the
     * ground layers handed over bottom layer first, each layer in a random order.
     */
    public static long grow(int i, int j, RandomSource random) {
        long key = TangleLayout.key(i, j);
        BlockPos corner = TangleLayout.corner(region.slot(), region.seed(), i, j);
        // The rotation is random and nothing is mirrored; the rest of the variant is fixed apart
        // from its seed.
        HouseBuilder.Variant variant = new HouseBuilder.Variant(false, Rotation.values()[random.nextInt(4)], Mirror.NONE, 0, false, false, 0, Map.of(), random.nextLong());

        // Only what stands above the ground layers: the ground is the land's own.
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        HouseBuilder.forEachBlock(
                region.house(), corner, variant, (pos, state, layer, lift) -> {
                    // All of layer 3 counts as ground here, unlike in build.
                    if (!state.isAir() && layer > 3) blocks.put(pos.immutable(), state);
                });

        List<Map.Entry<BlockPos, BlockState>> order = new ArrayList<>(blocks.entrySet());
        long salt = random.nextLong();
        // A shuffle within each layer that depends only on the salt; Long.hashCode folds the
        // position into 32 bits.
        order.sort(Comparator.comparingInt((Map.Entry<BlockPos, BlockState> e) -> e.getKey().getY())
                .thenComparingLong(e -> Long.hashCode(e.getKey().asLong() ^ salt)));

        // A plot stands upright and still.
        Copy copy = new Copy(corner, false, false, variant.seed());
        BlockPos center = TangleLayout.cellCenter(region.slot(), region.seed(), i, j);
        GROWING.put(
                key, new Growing(copy, order, new Vec3(center.getX() + 0.5, 64.0, center.getZ() + 0.5)));
        return key;
    }

    /** Grow a plot in the nearest free cell around the player, all at once. */
    private static void testGrow(Minecraft client) {
        if (!active() || client.player == null) return;
        int pi = TangleLayout.cellI(region.slot(), client.player.getX());
        int pj = TangleLayout.cellJ(client.player.getZ());
        // Rings of growing distance around the player's cell, from the cell itself out to 3 cells
        // away.
        for (int r = 0; r <= 3; r++) {
            for (int i = pi - r; i <= pi + r; i++) {
                for (int j = pj - r; j <= pj + r; j++) {
                    if (Math.max(Math.abs(i - pi), Math.abs(j - pj)) != r || !canGrow(i, j)) continue;
                    if (GROWING.containsKey(TangleLayout.key(i, j))) continue;
                    // Rendered to completion on the spot: the preview shows the finished work.
                    long key = grow(i, j, client.level.getRandom());
                    Growing g = GROWING.get(key);
                    while (g.next < g.order.size()) growNext(key);
                    return;
                }
            }
        }
        client.player.displayClientMessage(Component.literal("No free plain near"), false);
    }

    /* ====================== Growth ====================== */

    /** A cell's middle at floor height. */
    public static BlockPos cellCenter(int i, int j) {
        // Expects a region to be set.
        return TangleLayout.cellCenter(region.slot(), region.seed(), i, j).atY(64);
    }

    /** The middle of a plot still growing, or null. */
    public static @Nullable Vec3 growingCenter(long key) {
        Growing g = GROWING.get(key);
        return g == null || g.fading ? null : g.center;
    }

    /** How much of a plot has been placed, by count; 1 when none is growing. */
    public static float grown(long key) {
        Growing g = GROWING.get(key);
        if (g == null || g.fading || g.order.isEmpty()) return 1;
        return (float) g.next / g.order.size();
    }

    /** The block the next placement lands in the cell, or null once the plan is complete. */
    public static @Nullable Map.Entry<BlockPos, BlockState> nextBlock(long key) {
        Growing g = GROWING.get(key);
        return g == null || g.fading || g.next >= g.order.size() ? null : g.order.get(g.next);
    }

    /** Hand one placement's worth of the plan to the renderer. */
    public static void growNext(long key) {
        Growing g = GROWING.get(key);
        if (g == null || g.fading) return;
        // Example: 3000 blocks give 4 per call and 1200 give 2, so a plot fills in over about 750
        // calls; fewer than 1125 blocks give 1.
        int count = Math.max(1, Math.round(g.order.size() / (float) BLOCKS_PER_PLACE));
        for (int k = 0; k < count && g.next < g.order.size(); k++) {
            var block = g.order.get(g.next++);
            g.copy.blocks.put(block.getKey(), block.getValue());
        }
        // Marked dirty even when nothing was left to place.
        g.copy.dirty = true;
    }

    /** Start fading a plot out. */
    public static void fadeGrowing(long key) {
        Growing g = GROWING.get(key);
        if (g != null) g.fading = true;
    }

    /** Fade plots, drop faded or distant ones, and re-mesh changed ones at most every few ticks. */
    private static void tickGrowing(int pi, int pj, int radius) {
        var it = GROWING.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Growing g = entry.getValue();
            int i = (int) (entry.getKey() >> 32);
            int j = (int) (long) entry.getKey();
            // At 1/60 per tick a fading plot is gone after 60 ticks.
            if (g.fading) g.copy.fade -= GROW_FADE_STEP;
            if (g.copy.fade <= 0 || Math.abs(i - pi) > radius + 1 || Math.abs(j - pj) > radius + 1) {
                g.copy.closeMesh();
                it.remove();
                continue;
            }
            // meshed starts at zero, so the first mesh comes at once; after that at most one every
            // 8 ticks.
            if (g.copy.dirty && world.getGameTime() - g.meshed >= GROW_MESH_TICKS) {
                g.copy.dirty = false;
                g.meshed = world.getGameTime();
                mesh(g.copy);
            }
        }
    }

    /** Every finished copy, then the ones still filling in. */
    private static List<Copy> drawn() {
        List<Copy> copies = new ArrayList<>(COPIES.values());
        GROWING.values().forEach(g -> copies.add(g.copy));
        return copies;
    }

    /** How a house sits right now, on exactly the pose the renderer will draw it in. */
    public static Frame frame(long key) {
        Copy c = COPIES.get(key);
        // Only finished copies; a plot still growing gives NONE.
        return c == null || world == null ? Frame.NONE : c.frame(world.getGameTime());
    }

    /** A rigid motion through world space: turned about a pivot, then moved by the drift. */
    public record Frame(Vec3 pivot, Vec3 drift, Quaternionf turn) {
        public static final Frame NONE = new Frame(Vec3.ZERO, Vec3.ZERO, new Quaternionf());

        /** A point of the copy's building as it is drawn: turned in place, moved by the drift. */
        public Vec3 apply(Vec3 pos) {
            // The point is taken relative to the pivot before narrowing to float, so large world
            // coordinates keep their precision.
            Vector3f v = new Vector3f((float) (pos.x - pivot.x), (float) (pos.y - pivot.y), (float) (pos.z - pivot.z));
            v.rotate(turn);
            return pivot.add(drift).add(v.x, v.y, v.z);
        }

        /** Where a world point lay in the copy's own untilted building. */
        public Vec3 unapply(Vec3 pos) {
            Vec3 local = pos.subtract(drift).subtract(pivot);
            Vector3f v = new Vector3f((float) local.x, (float) local.y, (float) local.z);
            // conjugate() changes the quaternion in place, so it works on a copy; for a unit
            // quaternion the conjugate is the inverse turn.
            v.rotate(new Quaternionf(turn).conjugate());
            return pivot.add(v.x, v.y, v.z);
        }

        /** The same motion as a matrix, relative to the camera. */
        public Matrix4f matrix(Matrix4f base, Vec3 camera) {
            // Camera-relative for the same float precision; the turn is applied about the pivot,
            // which now sits at the origin.
            Vec3 at = pivot.add(drift).subtract(camera);
            return new Matrix4f(base).translate((float) at.x, (float) at.y, (float) at.z).rotate(turn);
        }
    }

    private static float time(WorldRenderContext context) {
        // The partial tick makes the drift, sway and shimmer move smoothly between ticks.
        return world.getGameTime() + context.tickCounter().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Draw every baked mesh, farthest first: once writing depth only, then again with colour
     * blended at the copy's shimmering alpha and no depth writes. Back faces are culled.
     */
    private static void drawMeshes(WorldRenderContext context) {
        ShaderInstance shader = GameRenderer.getRendertypeCutoutShader();
        // Skipped when inactive, when there is nothing to draw at all, or when the cutout shader
        // is unavailable.
        if (!active() || COPIES.isEmpty() && GROWING.isEmpty() || shader == null) return;

        Vec3 camera = context.camera().getPosition();
        float time = time(context);
        List<Copy> copies = drawn();
        // Culled against the box of every place the copy can stand, so a drifting or tilted house
        // is not culled while part of it is in view.
        copies.removeIf(c -> c.mesh == null
                || (context.frustum() != null && !context.frustum().isVisible(c.reach(time))));
        // Farthest first, by the centre of the unmoved box, so nearer translucent copies blend
        // over farther ones.
        copies.sort(
                Comparator.comparingDouble((Copy c) -> c.box.getCenter().distanceToSqr(camera)).reversed());

        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        context.lightmapTextureManager().turnOnLightLayer();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();

        for (Copy copy : copies) {
            Frame frame = copy.frame(time);
            // The last translate moves the origin-relative mesh so that the pivot, not the origin,
            // sits where the turn is applied.
            Matrix4f view = frame.matrix(context.positionMatrix(), camera)
                    .translate(
                            (float) (copy.origin.getX() - frame.pivot().x),
                            (float) (copy.origin.getY() - frame.pivot().y),
                            (float) (copy.origin.getZ() - frame.pivot().z));
            // The view matrix already places the mesh, so no chunk offset may be added.
            if (shader.CHUNK_OFFSET != null) shader.CHUNK_OFFSET.set(0.0F, 0.0F, 0.0F);
            copy.mesh.bind();

            // Depth-only pre-pass: the copy first fills the depth buffer, so the blended colour
            // pass, drawing the same geometry at the same depths, keeps only each copy's nearest
            // faces instead of stacking its inner faces on top of each other.
            RenderSystem.colorMask(false, false, false, false);
            RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            copy.mesh.drawWithShader(view, context.projectionMatrix(), shader);

            RenderSystem.colorMask(true, true, true, true);
            // Colour pass without depth writes, so copies drawn after this one still blend over
            // it; this is why the list is sorted farthest first.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderColor(
                    1, 1, 1, copy.alpha(time) * copy.fade);
            copy.mesh.drawWithShader(view, context.projectionMatrix(), shader);
        }

        VertexBuffer.unbind();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        context.lightmapTextureManager().turnOffLightLayer();
    }

    /** Block entities ride their copies: every renderer draws itself at the copy's drift and tilt. */
    private static void drawEntities(WorldRenderContext context) {
        MultiBufferSource consumers = context.consumers();
        if (!active() || consumers == null || context.matrixStack() == null) return;

        Minecraft client = Minecraft.getInstance();
        Vec3 camera = context.camera().getPosition();
        float time = time(context);
        float tickDelta = context.tickCounter().getGameTimeDeltaPartialTick(false);
        PoseStack matrices = context.matrixStack();
        for (Copy copy : drawn()) {
            // Block entities are drawn only within 32 blocks (1024 squared) of the copy's middle.
            if (copy.entities.isEmpty() || copy.box.getCenter().distanceToSqr(camera) > 1024) continue;
            Frame frame = copy.frame(time);
            Vec3 at = frame.pivot().add(frame.drift()).subtract(camera);
            MultiBufferSource faded = GhostBlockRenderer.faded(consumers, copy.alpha(time) * copy.fade);
            for (BlockEntity be : copy.entities) {
                BlockEntityRenderer<BlockEntity> renderer =
                        client.getBlockEntityRenderDispatcher().getRenderer(be);
                if (renderer == null) continue;
                BlockPos pos = be.getBlockPos();
                matrices.pushPose();
                matrices.translate(at.x, at.y, at.z);
                matrices.mulPose(frame.turn());
                // The block's corner in the copy's own frame, relative to the pivot.
                matrices.translate(
                        pos.getX() - frame.pivot().x,
                        pos.getY() - frame.pivot().y,
                        pos.getZ() - frame.pivot().z);
                if (copy.flipped) turnOver(matrices);
                // Lit by the world where the block is drawn.
                int light = LevelRenderer.getLightColor(
                        world, BlockPos.containing(frame.apply(Vec3.atCenterOf(pos))));
                renderer.render(be, tickDelta, matrices, faded, light, OverlayTexture.NO_OVERLAY);
                matrices.popPose();
            }
        }
    }

    /* ====================== Interaction ====================== */

    private static void interact(Minecraft client) {
        if (messageCooldown > 0) messageCooldown--;
        boolean pressed = client.options.keyUse.isDown();
        // Only a fresh press counts; holding the key does nothing more.
        boolean clicked = pressed && !usePressed;
        usePressed = pressed;
        boolean attack = client.options.keyAttack.isDown();
        boolean hit = attack && !attackPressed;
        attackPressed = attack;

        // Only a use click goes on to the ray; an attack click can only bring up the sky message.
        if ((!clicked && !hit) || messageCooldown > 0 || client.screen != null) return;

        HitResult real = client.hitResult;
        // Looking up at the sky with nothing hit: explain
        if ((real == null || real.getType() == HitResult.Type.MISS) && client.player.getXRot() < SKY_PITCH) {
            client.player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.sky"), true);
            messageCooldown = MESSAGE_COOLDOWN;
            return;
        }
        if (!clicked) return;

        Vec3 eye = client.player.getEyePosition();
        Vec3 dir = client.player.getViewVector(1.0F);
        // The ray stops at the real block hit, so a copy behind real ground or walls is not
        // picked.
        double limit = (real != null && real.getType() != HitResult.Type.MISS) ? real.getLocation().distanceTo(eye) : REACH;
        float time = world.getGameTime();
        // Sampled every 0.05 blocks, at most 100 points over the 5-block reach.
        for (double t = 0; t < Math.min(limit, REACH); t += 0.05) {
            Vec3 point = eye.add(dir.scale(t));
            for (Copy copy : COPIES.values()) {
                // Copies meet the ray where they stand now: drift and tilt undone.
                Vec3 local = copy.frame(time).unapply(point);
                // Only drifting copies answer a click; the ray point is brought back into the
                // copy's unmoved frame first.
                if (copy.solid || !copy.box.contains(local)) continue;
                BlockPos pos = BlockPos.containing(local);
                BlockState state = copy.blocks.get(pos);
                // The block's own shape is tested with 0.01 of slack, so clicking on the empty
                // part of a cell misses.
                if (state == null || !contains(state, pos, local)) continue;
                String kind = kind(state);
                if (kind.equals("door")) {
                    copy.blocks.remove(pos);
                    // The door's other half goes with it: above for a lower half, below for an
                    // upper.
                    if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                        copy.blocks.remove(state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                                ? pos.above()
                                : pos.below());
                    }
                    copy.dirty = true;
                    client.player.displayClientMessage(
                            Component.translatable("mindworks_dementia.tangle.door_gone"), true);
                } else if (!(kind.equals("house")) || client.player.getMainHandItem().isEmpty()) {
                    client.player.displayClientMessage(
                            Component.translatable("mindworks_dementia.tangle.not_yours." + kind), true);
                }
                // The cooldown starts even when no message was shown.
                messageCooldown = MESSAGE_COOLDOWN;
                return;
            }
        }
    }

    private static boolean contains(BlockState state, BlockPos pos, Vec3 point) {
        Vec3 inside = point.subtract(Vec3.atLowerCornerOf(pos));
        // The shape is taken at the zero position with no neighbours, so its boxes are relative to
        // the block's corner.
        for (AABB box : state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs()) {
            if (box.inflate(0.01).contains(inside)) return true;
        }
        return false;
    }

    /** The category a block's message key is named by. */
    private static String kind(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof BedBlock) return "bed";
        if (block instanceof CraftingTableBlock) return "crafting_table";
        if (block instanceof ChestBlock || block instanceof BarrelBlock) return "chest";
        if (block instanceof AbstractFurnaceBlock) return "furnace";
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock)
            return "door";
        return "house";
    }

    /** The copy's blocks as a world for the block renderer: air where it has none, light and tint from the real world. */
    private record View(ClientLevel world, Map<BlockPos, BlockState> blocks) implements BlockAndTintGetter {
        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Anything outside the copy reads as air.
            return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            // No block entities, so models are baked without them; the live ones are drawn by
            // drawEntities.
            return null;
        }

        @Override
        public float getShade(Direction direction, boolean shaded) {
            return world.getShade(direction, shaded);
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return world.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return world.getBlockTint(pos, resolver);
        }

        @Override
        public int getHeight() {
            return world.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return world.getMinBuildHeight();
        }
    }
}
