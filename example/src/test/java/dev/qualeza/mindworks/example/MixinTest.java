/*
 * Checks two behaviours that the mixins add to a running Start. In the first, a friend visiting
 * the player's Tangle is kept out of the player's entity tracker until the friend runs remember,
 * and is in it straight after. In the second, tagging a wolf as a guide lowers its max fall
 * distance from 3 to 1. The tracker is read from ServerChunkLoadingManagerAccessor's map, keyed by
 * entity id, and the two goal selectors are read through MobEntityAccessor.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.dementia.mixin.MobEntityAccessor;
import dev.qualeza.mindworks.dementia.mixin.ServerChunkLoadingManagerAccessor;

import java.nio.file.Path;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mods' mixins, applied by the start, at work on the stand-in. */
class MixinTest {
    @TempDir
    Path folder;

    @Test
    void theLostOwnerIsHiddenFromAVisitorUntilRememberedAndAGuideFallsNoFurtherThanABlock() {
        // The empty consumer drops every told line, since this test reads world state and no
        // messages.
        Start start = new Start(folder, "Player", line -> { });
        start.tick();
        ServerPlayer player = start.player();
        ServerPlayer friend = start.join("Friend");
        start.tick();
        start.type(DementiaTest.CONSENT);
        start.type("/mindworks tangle enter");
        start.type("as Friend /mindworks tangle visit Player");
        start.tick();
        // The accessor gives the tracker, ServerPlayerMixin keeps the friend from seeing the lost one...
        ChunkMap.TrackedEntity tracker = (ChunkMap.TrackedEntity) ((ServerChunkLoadingManagerAccessor)
                player.serverLevel().getChunkSource().chunkMap).mindworks$entityTrackers().get(player.getId());
        assertFalse(tracker.seenBy.contains(friend));
        // ...until remembering reveals them at once, through the invoker.
        start.type("as Friend /mindworks tangle remember");
        // No tick runs between remember and this check, so the tracker learns of the friend within
        // that command.
        assertTrue(tracker.seenBy.contains(friend));

        Wolf guide = EntityType.WOLF.create(player.level());
        assertEquals(3, guide.getMaxFallDistance());
        guide.addTag("mindworks_tangle_guide");
        // Adding the tag alone moves the value from 3 to 1, with no tick in between.
        assertEquals(1, guide.getMaxFallDistance());
        MobEntityAccessor goals = (MobEntityAccessor) guide;
        assertNotSame(goals.mindworks$goalSelector(), goals.mindworks$targetSelector());
    }
}
