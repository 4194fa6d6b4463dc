/*
 * Plays the Tangle dimension through a Start. The tests cover entering and leaving, waking after a
 * restart, each command's answer when alone, a friend's visit, sleeping into the Tangle at night,
 * lent blocks that vanish, and doors outside the home house. The start() helper ticks once and
 * consents to dementia, and most tests begin there. The region helper looks up the owner's region
 * by UUID in the server-wide TangleState. The use helper sends a right-click with the main-hand
 * item. The told list is shared by every Start a test makes; type clears it first, so its copy
 * holds one command's lines.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.tangle.HouseBuilder;
import dev.qualeza.mindworks.dementia.tangle.SleepingBody;
import dev.qualeza.mindworks.dementia.tangle.TangleLayout;
import dev.qualeza.mindworks.dementia.tangle.TangleState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Tangle's jobs, typed or done as the players through the start. */
class TangleTest {
    @TempDir
    Path folder;
    /**
     * Filled by every Start made in a test, including the one made again after a restart.
     */
    final List<String> told = new ArrayList<>();

    /** The start, with the player consenting to dementia. */
    Start start() {
        Start start = new Start(folder, "Player", told::add);
        start.tick();
        start.type(DementiaTest.CONSENT);
        return start;
    }

    List<String> type(Start start, String line) {
        told.clear();
        start.type(line);
        return List.copyOf(told);
    }

    /**
     * Runs n ticks in order, and none when n is zero or negative.
     */
    static void ticks(Start start, int n) {
        for (int i = 0; i < n; i++) {
            start.tick();
        }
    }

    static TangleState.Region region(Start start, ServerPlayer owner) {
        // Null when the owner has no region, as before the first entry or after forget.
        return TangleState.of(start.server()).region(owner.getUUID());
    }

    /** The player's use of a block, with what they hold. */
    static void use(ServerPlayer player, BlockPos pos) {
        // The hit is the block's centre on its top face. If the block there can be replaced, as
        // air can, a held block item lands in that spot itself; otherwise the block is used, as a
        // bed or a door is with an empty hand.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void enterNeedsConsentThenBuildsTheRegionAndLeaveGoesBack() {
        // Made without start() so the first enter still meets the missing consent.
        Start start = new Start(folder, "Player", told::add);
        start.tick();
        assertEquals(List.of("not consented to mindworks_dementia:dementia"), type(start, "/mindworks tangle enter"));
        start.type(DementiaTest.CONSENT);
        ServerPlayer player = start.player();
        Vec3 from = player.position();
        // Read inside the Tangle, where the player's own name slips (MisrememberedNames, through the chat).
        assertEquals(List.of("Pleyer has made the advancement [Lost in the Tangle]"), type(start, "/mindworks tangle enter"));
        assertEquals(MindworksDementia.TANGLE, player.level().dimension());
        TangleState.Region region = region(start, player);
        // The slot is derived from the x coordinate alone, so the player's x must fall in their
        // own region's slot.
        assertEquals(region.slot(), TangleLayout.slotAt(player.getX()));
        // The home cell's house, bed included, stands in the generated chunks.
        BlockPos bed = HouseBuilder.trueBed(region.house(), TangleLayout.corner(region.slot(), region.seed(), 0, 0));
        assertInstanceOf(BedBlock.class, player.level().getBlockState(bed).getBlock());
        // The dimension's bottom layer, under the dirt.
        assertEquals(Blocks.BEDROCK, player.level().getBlockState(bed.atY(player.level().getMinBuildHeight())).getBlock());
        ticks(start, 20);
        assertEquals(List.of(), type(start, "/mindworks tangle leave"));
        assertEquals(Level.OVERWORLD, player.level().dimension());
        // Leaving puts the player back at the exact position they had before entering.
        assertEquals(from, player.position());
        // A second leave, now from the overworld, is refused.
        assertEquals(List.of("not in the Tangle"), type(start, "/mindworks tangle leave"));
    }

    @Test
    void aPlayerStillInTheTangleAtARestartWakesWhereTheyCameFrom() {
        Start start = start();
        Vec3 from = start.player().position();
        start.type("/mindworks tangle enter");
        TangleState.Region region = region(start, start.player());
        // The player quits while still in the Tangle, so the saved state holds both the region and
        // the stay.
        start.quit();
        Start again = new Start(folder, "Player", told::add);
        // The saved state still holds the region and the stay, so the player wakes on joining.
        assertEquals(region.seed(), region(again, again.player()).seed());
        assertEquals(MindworksDementia.TANGLE, again.player().level().dimension());
        told.clear();
        // The wake-up comes on the first tick after joining, not during the Start itself, so told
        // is cleared just before it.
        again.tick();
        assertEquals(List.of("[action bar] You wake up"), told);
        assertEquals(from, again.player().position());
    }

    @Test
    void eachCommandAnswersForAPlayerAloneInTheirTangle() {
        Start start = start();
        start.type("/mindworks tangle enter");
        // Every command here has its own refusal when the owner is alone, which lets a changed
        // answer show up at once.
        assertEquals(List.of("the next sleep takes you into the Tangle"), type(start, "/mindworks tangle night"));
        assertEquals(List.of("no Forgetting here (needs 2+ friends looking)"), type(start, "/mindworks tangle forgetting"));
        assertEquals(List.of("no Forgetting or no memory lying far from the tower"), type(start, "/mindworks tangle guard"));
        assertEquals(List.of("no Forgetting or no built roof near (try again)"), type(start, "/mindworks tangle perch"));
        assertEquals(List.of("not a friend in a Tangle with a tower"), type(start, "/mindworks tangle leash"));
        assertEquals(List.of("no quest here, or already remembered"), type(start, "/mindworks tangle remember"));
        // Ember tells nothing at all in this case.
        assertEquals(List.of(), type(start, "/mindworks tangle ember"));
        assertEquals(List.of("no guide leading you"), type(start, "/mindworks tangle distract"));
        assertEquals(List.of("tangle forgotten; the next entry builds a new one"), type(start, "/mindworks tangle forget"));
        // Forget removes the region, so the lookup now gives null.
        assertNull(region(start, start.player()));
    }

    @Test
    void aSecondPlayerVisitsOnlyAnOwnerWithATangle() {
        Start start = start();
        ServerPlayer friend = start.join("Friend");
        start.tick();
        // Lines typed "as Friend" run as the friend, and lines told to the friend carry the
        // "[Friend]" prefix.
        assertEquals(List.of("[Friend] Player has no Tangle yet"), type(start, "as Friend /mindworks tangle visit Player"));
        start.type("/mindworks tangle enter");
        // Once the owner has entered, the visit succeeds without a message and moves the friend
        // into the owner's slot.
        assertEquals(List.of(), type(start, "as Friend /mindworks tangle visit Player"));
        assertEquals(MindworksDementia.TANGLE, friend.level().dimension());
        assertEquals(region(start, start.player()).slot(), TangleLayout.slotAt(friend.getX()));
        // The visit stood the tower, so the leash holds the friend to it and remembering can begin.
        assertEquals(List.of(), type(start, "as Friend /mindworks tangle leash"));
        assertEquals(List.of(), type(start, "as Friend /mindworks tangle remember"));
        // Remembering works once per region, so the second try is refused.
        assertEquals(List.of("[Friend] no quest here, or already remembered"), type(start, "as Friend /mindworks tangle remember"));
    }

    @Test
    void sleepingInOwnBedAtNightAfterNightTakesThePlayerInAndTheBodyLetsAFriendFollow() {
        Start start = start();
        ServerPlayer player = start.player();
        ServerPlayer friend = start.join("Friend");
        start.tick();
        ServerLevel overworld = start.server().overworld();
        // The foot stands two blocks east of the player, and with FACING east the head goes one
        // block further east.
        BlockPos foot = player.blockPosition().relative(Direction.EAST, 2);
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST);
        overworld.setBlockAndUpdate(foot, bed);
        overworld.setBlockAndUpdate(foot.east(), bed.setValue(BedBlock.PART, BedPart.HEAD));
        // A day time of 13000 falls in the night that the night command waits for.
        overworld.setDayTime(13000);
        start.type("/mindworks tangle night");
        use(player, foot);
        // Using the bed sets the respawn point to the head block, not to the foot that was
        // clicked.
        assertEquals(foot.east(), player.getRespawnPosition());
        assertTrue(player.isSleeping());
        ticks(start, 61);
        assertEquals(MindworksDementia.TANGLE, player.level().dimension());
        // Exactly one SleepingBody lies in the overworld within two blocks around the foot block.
        assertEquals(1, overworld.getEntitiesOfClass(SleepingBody.class, new AABB(foot).inflate(2), b -> true).size());
        // A friend without the client's prompt confirms by using the bed twice.
        friend.teleportTo(overworld, -1.5, player.getY(), 1.5, 0, 0);
        // The friend's position before following, which the shared wake-up must restore.
        Vec3 came = friend.position();
        told.clear();
        use(friend, foot);
        // The first use only asks for a confirmation, and the second use follows.
        assertEquals(List.of("[Friend] [action bar] Use the bed again to follow them into their sleep"), told);
        use(friend, foot);
        assertEquals(MindworksDementia.TANGLE, friend.level().dimension());
        // The way home remembered, both in the real house: the true bed wakes them together, the friend where she was.
        start.type("as Friend /mindworks tangle remember");
        TangleState.Region region = region(start, player);
        BlockPos trueBed = HouseBuilder.trueBed(region.house(), TangleLayout.corner(region.slot(), region.seed(), 0, 0));
        // Both stand one block above the centre of the true bed, with ten ticks after to settle.
        player.teleportTo(player.serverLevel(), trueBed.getX() + 0.5, trueBed.getY() + 1, trueBed.getZ() + 0.5, 0, 0);
        friend.teleportTo(friend.serverLevel(), trueBed.getX() + 0.5, trueBed.getY() + 1, trueBed.getZ() + 0.5, 0, 0);
        ticks(start, 10);
        told.clear();
        use(player, trueBed);
        ticks(start, 2);
        // The friend is put back where she stood before using the bed, not at the bed or at her
        // respawn.
        assertEquals(came, friend.position());
        // Counting, rather than contains, also fails on a repeated line.
        assertEquals(1, told.stream().filter(line -> line.contains("You wake up together with Player")).count(), told.toString());
    }

    @Test
    void aBlockPlacedInTheTangleIsForgottenAfterItsDelay() {
        Start start = start();
        ServerPlayer player = start.player();
        start.type("/mindworks tangle enter");
        ticks(start, 20);
        ItemStack lent = player.getInventory().getItem(0);
        // After 20 ticks in the Tangle, hotbar slot 0 holds the lent dirt, named as borrowed.
        assertEquals(Items.DIRT, lent.getItem());
        assertEquals("Borrowed Dirt", lent.getHoverName().getString());
        BlockPos at = player.blockPosition();
        // Looks for an air block on the four horizontal sides; if none is air, at stays on the
        // player's own block.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (player.level().getBlockState(at.relative(side)).isAir()) {
                at = at.relative(side);
                break;
            }
        }
        use(player, at);
        assertEquals(Blocks.DIRT, player.level().getBlockState(at).getBlock());
        // Still dirt 39 ticks after placing, and air after 142 more (181 in all), so the
        // forgetting falls between those counts.
        ticks(start, 39);
        assertEquals(Blocks.DIRT, player.level().getBlockState(at).getBlock());
        ticks(start, 142);
        assertTrue(player.level().getBlockState(at).isAir());
    }

    @Test
    void aDoorOutsideTheRealHouseLeadsElsewhereOrVanishes() {
        Start start = start();
        ServerPlayer player = start.player();
        start.type("/mindworks tangle enter");
        TangleState.Region region = region(start, player);
        BlockPos door = null;
        // The cottage's door, in the first solid house near the arrival corner that kept it.
        for (int i = 6; door == null; i++) {
            HouseBuilder.Variant variant = HouseBuilder.Variant.forCell(region.seed(), i, 3);
            BlockPos pos = HouseBuilder.place(TangleLayout.corner(region.slot(), region.seed(), i, 3), variant, variant.lift(), 8, 4, 12);
            // A cell counts only if its variant is solid and the block worked out for it is really
            // a door.
            if (variant.solid() && player.level().getBlockState(pos).getBlock() instanceof DoorBlock) door = pos;
        }
        Vec3 before = player.position();
        told.clear();
        use(player, door);
        ticks(start, 9);
        // Either the door is reported gone and its block is air, or the player was moved somewhere
        // else.
        assertTrue(told.contains("[action bar] The door is gone") ? player.level().getBlockState(door).isAir()
                : !player.position().equals(before), told.toString());
        // The refusal given in the real house must not be the answer here.
        assertNotEquals(List.of("[action bar] This is not your house"), told);
    }
}
