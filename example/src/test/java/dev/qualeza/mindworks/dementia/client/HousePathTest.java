/*
 * Builds a stone floor and a roofed plank hut, with a door in its south wall and a chest inside,
 * straight into the client's level. It then asks HousePath.find for a walk to the chest with a
 * fixed seed. The checks are where the walk starts, where it ends, and that one straight run
 * passes through the door.
 */
package dev.qualeza.mindworks.dementia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.example.Start;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The route a walker takes to a chest, on the start's client. */
class HousePathTest {
    @TempDir
    Path folder;

    @Test
    void theWalkToAChestInAHutComesInThroughItsDoorAndEndsBesideIt() {
        Start start = new Start(folder, "Player", line -> { });
        start.tick();
        ClientLevel world = Minecraft.getInstance().level;
        // Open ground, and a roofed hut of planks with a door on its south side and a chest in the middle.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-20, 63, -20), new BlockPos(20, 63, 20))) {
            world.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
        }
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-2, 64, -2), new BlockPos(2, 67, 2))) {
            // Walls where |x| or |z| is 2 and a roof at y 67 close off a 3 by 3 interior, x and z
            // from -1 to 1, at heights 64 to 66.
            if (p.getY() == 67 || Math.abs(p.getX()) == 2 || Math.abs(p.getZ()) == 2) {
                world.setBlockAndUpdate(p, Blocks.OAK_PLANKS.defaultBlockState());
            }
        }
        // The door replaces the middle block of the south wall, at z 2, and its upper half goes in
        // above it.
        BlockPos door = new BlockPos(0, 64, 2);
        world.setBlockAndUpdate(door, Blocks.OAK_DOOR.defaultBlockState());
        world.setBlockAndUpdate(door.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockPos chest = new BlockPos(0, 64, 0);
        world.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());

        // Seed 7 fixes the random choices, so the path is the same on every run.
        List<Vec3> path = HousePath.find(world, chest, RandomSource.create(7));
        assertTrue(path.get(0).distanceTo(Vec3.atCenterOf(chest)) >= 9.5, path.toString());
        // A block next to the chest: for a chest at (0, 64, 0), the point (0.5, 64, 1.5) is
        // exactly 1.0 from its bottom centre (0.5, 64, 0.5).
        assertEquals(1.0, path.get(path.size() - 1).distanceTo(Vec3.atBottomCenterOf(chest)), 1e-9, "beside the chest");
        // Between its turns the walk runs straight along one axis; one of those runs passes the door.
        Vec3 at = Vec3.atBottomCenterOf(door);
        boolean throughDoor = false;
        for (int i = 1; i < path.size(); i++) {
            Vec3 a = path.get(i - 1);
            Vec3 b = path.get(i);
            // A segment passes the door when both ends are at the door's height and on its x or z
            // line, and the door lies between them. The product of the two offsets is zero or less
            // exactly then: z 4.5 and 1.5 against the door's 2.5 give 2 * -1 = -2.
            throughDoor |= a.y == at.y && b.y == at.y
                    && (a.x == at.x && b.x == at.x && (a.z - at.z) * (b.z - at.z) <= 0
                    || a.z == at.z && b.z == at.z && (a.x - at.x) * (b.x - at.x) <= 0);
        }
        assertTrue(throughDoor, path.toString());
    }
}
