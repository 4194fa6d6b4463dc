/*
 * Round-trips a small Scene through bytes() and Scene.read. It compares cells, a block lookup, a
 * sky-light nibble, foliage, entities, camera, sky color and precipitation. It also checks that
 * read rejects a cell whose palette index is out of range.
 */
package dev.qualeza.mindworks.client.scene;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SceneTest {
    /**
     * Builds a 3×2×3 box with its corner at (-1, 64, -1), so cells and the light byte array each
     * hold 18 entries. The nine-entry int arrays match the 3×3 footprint, and the entity list
     * holds one cat compound.
     */
    static Scene scene(BlockState[] palette, int[] cells) {
        CompoundTag creature = new CompoundTag();
        creature.putString("id", "minecraft:cat");
        return new Scene(new Vec3(1.5, 70, -2.5), 90f, 10f, 70f, new BlockPos(-1, 64, -1), 3, 2, 3, -64, 384,
                palette, cells, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, (byte) 0xF3, 0},
                new int[9], new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, new int[9], 0x123456, 2f, 96f, List.of(creature),
                0x88AAFF, new int[] {1, 2, 3});
    }

    @Test
    void aSceneComesBackFromItsBytesAsItWasWritten() throws IOException {
        BlockState stone = Blocks.STONE.defaultBlockState();
        Scene scene = scene(new BlockState[] {Blocks.AIR.defaultBlockState(), stone},
                new int[] {0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0});
        // skyAngle and precipitation are assigned after construction, so the round trip also
        // covers fields outside the constructor.
        scene.skyAngle = 0.25f;
        scene.precipitation = new byte[] {0, 1, 2, 0, 1, 2, 0, 1, 2};
        Scene back = Scene.read(scene.bytes());
        assertArrayEquals(scene.cells, back.cells);
        // assertSame requires the palette to resolve to the very instance Blocks.STONE gives, not
        // just an equal state.
        assertSame(stone, back.state(new BlockPos(1, 64, -1)));
        // 0xF3 is -13 as a Java byte. Its high four bits are 15, so the reader must take the
        // nibble from the byte's bits rather than from a negative number.
        assertEquals(15, back.light(LightLayer.SKY, new BlockPos(0, 65, 1)), "the high nibble of a signed byte");
        assertArrayEquals(scene.foliage, back.foliage);
        // The entity compound must compare equal after the round trip, key for key.
        assertEquals(List.of(scene.entities.get(0)), back.entities);
        assertEquals(scene.camera, back.camera);
        assertEquals(0x88AAFF, back.skyColor);
        assertEquals(2, back.precipitation(1, 1));
    }

    @Test
    void aCellOutsideThePaletteIsRefused() throws IOException {
        // An all-air scene in which every cell is 0 must read back without error, so valid indices
        // pass the palette check.
        byte[] bytes = scene(new BlockState[] {Blocks.AIR.defaultBlockState()}, new int[18]).bytes();
        Scene.read(bytes);
        Scene bad = scene(new BlockState[] {Blocks.AIR.defaultBlockState()}, new int[18]);
        // With a one-entry palette only index 0 is valid. A 1 in the last cell must make read
        // throw an IOException.
        bad.cells[17] = 1;
        assertThrows(IOException.class, () -> Scene.read(bad.bytes()));
    }
}
