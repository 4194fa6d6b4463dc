/*
 * Tests of the dementia client's hooks, each played through a Start session in a temporary folder
 * whose reported lines go into told. Most tests bring the mind to its worst with
 * HooksTest.critical or consent with DementiaTest.CONSENT, then act as the game would: playing a
 * sound, filling a chest, working a compass, drawing frames. The checks read what the game itself
 * shows: a sound's position, slot coordinates, compass angles, merged mixins, and stderr while
 * frames are drawn.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.LyingCompass;
import dev.qualeza.mindworks.dementia.client.TangleHouses;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.CompassItemPropertyFunction;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the game does that the dementia client's hooks hear of, played through the start. */
class DementiaHooksTest {
    /**
     * JUnit gives each test a fresh directory that the session uses for its files.
     */
    @TempDir
    Path folder;
    final List<String> told = new ArrayList<>();

    /**
     * Ticks once and consents to nothing; tests that need the illness consent or raise severity
     * themselves.
     */
    Start start() {
        Start start = new Start(folder, "Player", told::add);
        start.tick();
        return start;
    }

    static Minecraft client() {
        return Minecraft.getInstance();
    }

    @Test
    void aHouseSoundIsHeardFromBehindOnceSoundBehindStarts() {
        Start start = start();
        start.type("/mwtest sound_behind");
        Vec3 ear = client().gameRenderer.getMainCamera().getPosition();
        Vec3 look = client().player.getLookAngle();
        // The door sound is placed five blocks along the view direction from the camera.
        Vec3 ahead = ear.add(look.scale(5));
        SimpleSoundInstance door = new SimpleSoundInstance(SoundEvent.createVariableRangeEvent(
                ResourceLocation.withDefaultNamespace("block.wooden_door.open")), SoundSource.BLOCKS, 1, 1,
                RandomSource.create(), ahead.x, ahead.y, ahead.z);
        client().getSoundManager().play(door);
        // Only the horizontal offset counts, because ahead.y stands in for the sound's height. A
        // negative dot product with the view direction means the sound ended up behind the
        // listener.
        assertTrue(new Vec3(door.getX(), ahead.y, door.getZ()).subtract(ear).dot(look) < 0, "heard behind");
    }

    /** Where each slot of the menu is drawn. */
    static List<String> places(ChestMenu menu) {
        // Each slot is turned into an "x,y" string in slot order, so comparing two lists catches
        // any slot that moved.
        return menu.slots.stream().map(slot -> slot.x + "," + slot.y).toList();
    }

    @Test
    void aChestsSlotsAreShuffledAsItsContentsArrive() {
        Start start = start();
        HooksTest.critical(start);
        LocalPlayer player = client().player;
        // Container id 1 matches the id in the content packet below, so the client applies that
        // packet to this menu.
        ChestMenu chest = new ChestMenu(MenuType.GENERIC_9x3, 1, player.getInventory(), new SimpleContainer(27), 3);
        player.containerMenu = chest;
        client().setScreen(new ContainerScreen(chest, player.getInventory(), Component.literal("Chest")));
        start.tick();
        // Positions are read after a tick but before any contents arrive, giving the unshuffled
        // layout to compare against.
        List<String> empty = places(chest);
        client().getConnection().handleContainerContent(
                new ClientboundContainerSetContentPacket(1, Collections.nCopies(27, new ItemStack(Items.DIRT))));
        assertNotEquals(empty, places(chest));
    }

    /** A compass whose target lies that many blocks east of whoever holds it, made as the game makes a compass's angle. */
    static CompassItemPropertyFunction compass(int east) {
        // The target function puts the target east blocks along the x axis from the holder's own
        // block, so +100 and -100 point in opposite directions.
        return new CompassItemPropertyFunction((level, stack, holder) -> GlobalPos.of(level.dimension(), holder.blockPosition().offset(east, 0, 0)));
    }

    static float angle(CompassItemPropertyFunction compass) {
        // The compass is read for the client player in the client's level with seed 0.
        return compass.call(new ItemStack(Items.COMPASS), client().level, client().player, 0);
    }

    @Test
    void aCompassInTheTanglePointsToOneMadeUpSpotWhateverItsTarget() {
        Start start = start();
        start.type("press Cancel");
        start.type(DementiaTest.CONSENT);
        CompassItemPropertyFunction east = compass(100);
        CompassItemPropertyFunction west = compass(-100);
        // The angle runs over 0 to 1 for a full turn, so targets due east and due west differ by
        // 0.5, a half turn.
        assertEquals(0.5f, Math.abs(angle(east) - angle(west)), 0.01f);
        start.type("/mindworks tangle enter");
        // In the Tangle both compasses give the same angle, because they point at the one made-up
        // spot.
        assertEquals(angle(east), angle(west));
        // The spot is kept for 300 to 799 ticks of the client's clock, which goes on with the server's.
        GlobalPos lie = LyingCompass.target(client().level, client().player, null);
        // 800 ticks is past the longest time the spot is kept, 799, so a new spot is expected
        // afterwards.
        TangleTest.ticks(start, 800);
        assertNotEquals(lie, LyingCompass.target(client().level, client().player, null));
    }

    @Test
    void theTanglesVisualsTickAtTheirWorstBeforeAnyRegionArrived() {
        Start start = start();
        start.type("press Cancel");
        // A teleport that is not the mod's own sends no region.
        start.player().teleportTo(start.server().getLevel(MindworksDementia.TANGLE), 0.5, 80, 0.5, 0, 0);
        start.type("/mwtest tangle_worst");
        start.tick();
        assertEquals(MindworksDementia.TANGLE, client().level.dimension());
        // No region arrived, so the client has no house slot while the effects still tick in the
        // Tangle.
        assertNull(TangleHouses.slot());
    }

    @Test
    void theHooksWhereTheGameDrawsApplyToo() {
        for (Class<?> target : List.of(GameRenderer.class, LevelRenderer.class, LivingEntityRenderer.class,
                InventoryScreen.class, SectionCompiler.class)) {
            // Each renderer or screen class must have a mixin in the dementia client package named
            // after its simple name with Mixin added.
            assertTrue(DementiaClientTest.mixedInto(target).contains("dev.qualeza.mindworks.dementia.client.mixin."
                    + target.getSimpleName() + "Mixin"), target.getName());
        }
    }

    /** A frame drawn as the game draws it, turning the player's head as it goes. */
    static void frame() {
        // Turning by 30 degrees before each frame gives the turn smear a change of view to act on.
        client().player.setYRot(client().player.getYRot() + 30);
        client().gameRenderer.renderLevel(client().getTimer());
    }

    @Test
    void everyPostChainTheModsDrawLoadsFromTheirResources() {
        Start start = start();
        start.type(DementiaTest.CONSENT);
        start.type("/mindworks tangle enter");
        for (String trigger : List.of("tangle_worst", "tangle_flat", "tangle_thread_flash", "tangle_freeze", "tangle_wave")) {
            // These triggers are started together so their passes are all active in the frames
            // below.
            start.type("/mwtest " + trigger);
        }
        HooksTest.critical(start);
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // Stderr is captured while frames are drawn and restored in finally, even if a frame
        // throws. Any logged line containing "disabled" fails the test.
        System.setErr(new PrintStream(logged, true));
        try {
            // The mind's look, the turn smear and every pass of the Tangle, then the waking up outside it.
            frame();
            frame();
            start.type("/mindworks tangle leave");
            start.tick();
            frame();
        } finally {
            System.setErr(err);
        }
        assertFalse(logged.toString().contains("disabled"), logged.toString());
    }
}
