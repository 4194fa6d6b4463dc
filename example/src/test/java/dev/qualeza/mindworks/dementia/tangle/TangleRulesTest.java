/*
 * Drives the dementia mod's Tangle through the start's integrated server. It covers entry through
 * a bed at night, which needs the player's own bed and a grave enough severity. It also checks the
 * layout's slot and cell arithmetic, the cottage template's round trips through capture and NBT,
 * and the memory quest a visiting friend completes. start() gives the stateful cases a player who
 * has consented to the dementia illness.
 */
package dev.qualeza.mindworks.dementia.tangle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.example.Start;
import dev.qualeza.mindworks.state.MindStates;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the Tangle's jobs rest on, checked on the start's stand-in. */
class TangleRulesTest {
    @TempDir
    Path folder;

    Start start() {
        Start start = new Start(folder, "Player", line -> { });
        start.tick();
        start.type("/mindworks consent mindworks_dementia:dementia true");
        return start;
    }

    static void ticks(Start start, int n) {
        for (int i = 0; i < n; i++) {
            start.tick();
        }
    }

    static void use(ServerPlayer player, BlockPos pos) {
        // Right-clicks the block's top face at its centre with the main hand, through the server's
        // game mode, so the bed rules run as they do in play.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void nightEntryNeedsTheOwnBedAndAGraveSeverity() {
        Start start = start();
        ServerPlayer player = start.player();
        ServerLevel overworld = start.server().overworld();
        // The bed's foot lies two blocks east of the player, and its head one further east, facing
        // east.
        BlockPos foot = player.blockPosition().relative(Direction.EAST, 2);
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST);
        overworld.setBlockAndUpdate(foot, bed);
        overworld.setBlockAndUpdate(foot.east(), bed.setValue(BedBlock.PART, BedPart.HEAD));
        overworld.setDayTime(13000);
        // Exactly the threshold, so the first attempt can fail only because the bed is not yet the
        // player's own; sleeping in it once makes it so.
        MindStates.of(player).resetSeverity(MindworksDementia.ILLNESS_ID, NightEntry.SEVERITY);
        // The first night in a bed is not yet in one's own bed: nothing is prepared.
        use(player, foot);
        assertTrue(player.isSleeping());
        assertNull(TangleState.of(start.server()).region(player.getUUID()));
        // Wakes the player, so that the next use starts a fresh attempt.
        player.stopSleepInBed(false, true);
        // In one's own bed, a milder severity keeps the player out too.
        MindStates.of(player).resetSeverity(MindworksDementia.ILLNESS_ID, NightEntry.SEVERITY - 0.01F);
        use(player, foot);
        assertNull(TangleState.of(start.server()).region(player.getUUID()));
        player.stopSleepInBed(false, true);
        // By day the bed only sets the spawn point.
        overworld.setDayTime(1000);
        use(player, foot);
        // By day the use does not sleep, yet the respawn point becomes the head block, east of the
        // foot.
        assertTrue(!player.isSleeping() && foot.east().equals(player.getRespawnPosition()));
    }

    @Test
    void layoutCellMaths() {
        // Each edge is tested on both sides, and negative values must round down rather than
        // toward zero: -4097 gives -1.
        assertEquals(List.of(0, 1, 0, -1), List.of(TangleLayout.slotAt(4095), TangleLayout.slotAt(4096),
                TangleLayout.slotAt(-4096), TangleLayout.slotAt(-4097)));
        // 8192 + 35 and 8192 + 36 lie on either side of the edge between cells 1 and 2, and -13 is
        // the first value in cell -1.
        assertEquals(List.of(1, 2, -1), List.of(TangleLayout.cellI(1, 8192 + 35), TangleLayout.cellI(1, 8192 + 36),
                TangleLayout.cellJ(-13)));
        // Cell (0, 0) of slot 1 sits exactly on the slot's origin. Other cells may be shifted by
        // up to 3 blocks, which the next check allows, and the seed 42 makes the shift repeatable.
        assertEquals(new BlockPos(8192, 0, 0), TangleLayout.cellCenter(1, 42L, 0, 0));
        BlockPos center = TangleLayout.cellCenter(1, 42L, 2, -1);
        assertTrue(Math.abs(center.getX() - (8192 + 48)) <= 3 && Math.abs(center.getZ() + 24) <= 3);
        assertEquals(TangleLayout.cellCenter(1, 42L, 2, -1), center);
        // A cell's corner is its centre moved back 8 on both x and z.
        assertEquals(center.offset(-8, 0, -8), TangleLayout.corner(1, 42L, 2, -1));
        // Keys must tell (1, -1) apart from (-1, 1), and (0, -1) must give exactly the value with
        // only the low 32 bits set.
        assertTrue(TangleLayout.key(1, -1) != TangleLayout.key(-1, 1) && TangleLayout.key(0, -1) == 0xFFFFFFFFL);
        assertEquals(new BlockPos(8372, 64, 84), Tangle.streetCorner(new TangleState.Region(1, null, 0, null, true), 7, 3));
    }

    @Test
    void theCottageIsAHouseThatCaptureAndNbtGiveBack() {
        Start start = start();
        HouseTemplate cottage = HouseTemplate.cottage();
        assertTrue(cottage.isHouse());
        ServerLevel overworld = start.server().overworld();
        BlockPos corner = new BlockPos(100, 0, 100);
        // Built as the TRUE variant, whose bed trueBed finds from the same corner.
        HouseBuilder.build(overworld, cottage, corner, HouseBuilder.Variant.TRUE);
        BlockPos bed = HouseBuilder.trueBed(cottage, corner);
        // Captured from its head or its foot, the bed is the template's centre, one row above the floor.
        HouseTemplate captured = HouseTemplate.capture(overworld, bed);
        assertEquals(new BlockPos(8, 4, 8), captured.bed());
        assertTrue(captured.isHouse());
        same(captured, HouseTemplate.capture(overworld, bed.south()));
        // Written to NBT and read back with the server's registries, the template must equal the
        // original block for block.
        same(cottage, HouseTemplate.fromNbt(cottage.toNbt(), overworld.registryAccess()));
    }

    static void same(HouseTemplate a, HouseTemplate b) {
        assertEquals(a.bed(), b.bed());
        // Compares the bed positions and every block of the HEIGHT by SIZE by SIZE volume, with
        // one assertion per block.
        for (int y = 0; y < HouseTemplate.HEIGHT; y++)
            for (int z = 0; z < HouseTemplate.SIZE; z++)
                for (int x = 0; x < HouseTemplate.SIZE; x++)
                    assertEquals(a.get(x, y, z), b.get(x, y, z));
    }

    @Test
    void friendsCarryOneMemoryAtATimeToTheTowerUntilRemembered() {
        Start start = start();
        // A second player joins, and one tick passes before the commands run.
        ServerPlayer friend = start.join("Friend");
        start.tick();
        start.type("/mindworks tangle enter");
        // The owner enters the Tangle first; the as prefix then runs the visit command for the
        // friend, who lands in the owner's region.
        start.type("as Friend /mindworks tangle visit Player");
        TangleState.Region region = TangleState.of(start.server()).region(start.player().getUUID());
        ServerLevel tangle = friend.serverLevel();
        BlockPos base = TangleCopies.tower(region);
        assertNotNull(base);
        // Each round waits 40 ticks for exactly one memory to lie in the region. The friend takes
        // it, is moved two and a half blocks south of the tower's base, and 20 ticks later the
        // memory circles the tower. Kind 1 marks memories lying on the ground, kind 2 those
        // circling the tower.
        for (int n = 0; n < TangleQuest.FEW; n++) {
            ticks(start, 40);
            assertTrue(!TangleQuest.remembered(region) && TangleQuest.lying(region).size() == 1);
            TangleFlame memory = tangle.getEntitiesOfClass(TangleFlame.class,
                    new AABB(BlockPos.containing(TangleQuest.lying(region).get(0))).inflate(1), f -> f.kind() == 1).get(0);
            friend.interactOn(memory, InteractionHand.MAIN_HAND);
            // Interacting makes the friend the memory's carrier.
            assertEquals(friend.getUUID(), memory.carrier);
            friend.teleportTo(tangle, base.getX() + 0.5, base.getY(), base.getZ() + 2.5, 0, 0);
            ticks(start, 20);
            // Handed over, the memory circles the tower with those before it.
            assertEquals(n + 1, tangle.getEntitiesOfClass(TangleFlame.class, new AABB(base).inflate(8), f -> f.kind() == 2).size());
        }
        // After TangleQuest.FEW rounds, 31 more ticks let the quest mark the region as remembered.
        ticks(start, 31);
        assertTrue(TangleQuest.remembered(region));
    }
}
