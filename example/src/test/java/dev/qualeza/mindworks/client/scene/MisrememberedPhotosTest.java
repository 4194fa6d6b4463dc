/*
 * Checks the dementia illness's effect on a photo's scene. The test sends a severity to the
 * client, ticks once so it arrives, then renders a freshly built plank room and inspects its
 * cells. At a low severity they must match an untouched room; at full severity at least one cell
 * must hold a cobweb.
 */
package dev.qualeza.mindworks.client.scene;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.example.Start;
import dev.qualeza.mindworks.net.MindStatePayload;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dementia mod's misremembering of a photo's scene, as the start's client renders it remembered. */
class MisrememberedPhotosTest {
    @TempDir
    Path folder;

    /** A closed room of planks, seven blocks a side and five high, seen from its middle. */
    static Scene room() {
        int[] cells = new int[7 * 5 * 7];
        for (int y = 0; y < 5; y++) {
            for (int z = 0; z < 7; z++) {
                for (int x = 0; x < 7; x++) {
                    boolean shell = y == 0 || y == 4 || x == 0 || x == 6 || z == 0 || z == 6;
                    // Cells run x fastest, then z, then y: the cell at x 1, y 2, z 3 is (2 * 7 +
                    // 3) * 7 + 1 = 120. Palette index 1 is planks and 0 is air.
                    cells[(y * 7 + z) * 7 + x] = shell ? 1 : 0;
                }
            }
        }
        // An eye x and z of 3.5 is the centre of the middle column (index 3) of the seven-wide
        // room cornered at (0, 64, 0).
        return new Scene(new Vec3(3.5, 65.6, 3.5), 0f, 0f, 70f, new BlockPos(0, 64, 0), 7, 5, 7, -64, 384,
                new BlockState[] {Blocks.AIR.defaultBlockState(), Blocks.OAK_PLANKS.defaultBlockState()}, cells,
                new byte[cells.length], new int[49], new int[49], new int[49], 0, 2f, 96f, List.of(), 0, new int[256]);
    }

    static Scene remembered(Start start, float severity) {
        // The payload leaves from the server; the tick that follows delivers it to the client
        // before the render.
        ServerPlayNetworking.send(start.player(), new MindStatePayload(MindworksDementia.ILLNESS_ID, severity));
        start.tick();
        Scene scene = room();
        // A 16 by 16 render; the test then reads the room's cells afterwards, so any change the
        // render makes to them is what gets checked.
        SceneRenderer.render(scene, 16, 16, true);
        return scene;
    }

    @Test
    void aMildMindRemembersTheRoomAsItWasAndAGraveOneHangsCobwebsInItsCorners() {
        Start start = new Start(folder, "Player", line -> { });
        start.tick();
        // 0.05 counts as mild: the render must leave every cell as built.
        assertArrayEquals(room().cells, remembered(start, 0.05f).cells);
        Scene grave = remembered(start, 1f);
        // The room is built with only air and planks, so a cobweb cell can only come from the
        // render.
        int cobweb = grave.paletteId(Blocks.COBWEB.defaultBlockState());
        assertTrue(Arrays.stream(grave.cells).anyMatch(cell -> cell == cobweb));
    }
}
