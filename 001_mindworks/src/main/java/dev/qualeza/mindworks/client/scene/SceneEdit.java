package dev.qualeza.mindworks.client.scene;

import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Mutation view over a decoded scene: edits go to the captured data, never to the live world. */
public final class SceneEdit {
    private final Scene scene;
    private final List<Entity> creatures;
    private final ClientLevel world;

    SceneEdit(Scene scene, List<Entity> creatures, ClientLevel world) {
        this.scene = scene;
        this.creatures = creatures;
        this.world = world;
    }

    /** The (possibly edited) state at {@code pos}, air outside the box. */
    public BlockState get(BlockPos pos) {
        return scene.state(pos);
    }

    /** Overwrites one captured cell; out-of-box positions are ignored. */
    public void set(BlockPos pos, BlockState state) {
        int i = scene.indexOf(pos);
        if (i >= 0) {
            // paletteId may grow the palette; states are never removed, so the ids already in
            // cells stay valid.
            scene.cells[i] = scene.paletteId(state);
        }
    }

    /** Flattens the per-column tints to one solid color each. */
    public void tint(int grass, int foliage, int water) {
        // Every column gets the same color, so per-column variation is lost.
        Arrays.fill(scene.grass, grass);
        Arrays.fill(scene.foliage, foliage);
        Arrays.fill(scene.water, water);
    }

    /** Subtracts from the baked block and sky light nibbles, clamped at 0. */
    public void dim(int levels) {
        for (int i = 0; i < scene.light.length; i++) {
            // Example: 0xF3 dimmed by 5 becomes sky 10, block 0, that is 0xA0.
            int sky = Math.max(0, (scene.light[i] >> 4 & 0xF) - levels);
            int block = Math.max(0, (scene.light[i] & 0xF) - levels);
            scene.light[i] = (byte) (sky << 4 | block);
        }
    }

    /**
     * Visits every non-air captured block with an immutable world position. The cells are
     * copied first so that a {@link #set} inside the visitor does not change what is visited.
     */
    public void forEachBlock(BiConsumer<BlockPos, BlockState> action) {
        int[] cells = scene.cells.clone();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < scene.sizeY; y++) {
            for (int z = 0; z < scene.sizeZ; z++) {
                for (int x = 0; x < scene.sizeX; x++) {
                    // The palette is read live, but the cloned cells only hold ids that existed
                    // before the visit.
                    BlockState state = scene.palette[cells[scene.index(x, y, z)]];
                    if (!state.isAir()) {
                        pos.set(scene.origin.getX() + x, scene.origin.getY() + y, scene.origin.getZ() + z);
                        // An immutable copy is passed so the visitor may keep the position after
                        // the loop moves on.
                        action.accept(pos.immutable(), state);
                    }
                }
            }
        }
    }

    /** The scene's creatures. */
    public List<Entity> creatures() {
        // This returns the list held by this edit, not a copy.
        return creatures;
    }

    /** Creates a scene player with the given profile in this level. */
    public ScenePlayer newPlayer(UUID uuid, String name) {
        return new ScenePlayer(world, new GameProfile(uuid, name), 127);
    }

    /** The captured camera position. */
    public Vec3 camera() {
        return scene.camera;
    }

    /** The captured camera yaw. */
    public float yaw() {
        return scene.yaw;
    }
}
