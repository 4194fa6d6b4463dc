/*
 * Tests that drive the dementia mod's client side through a Start session kept in a temporary
 * folder. Each line the session reports goes into told, and the id of each payload the client
 * receives goes into arrived. start() consents on the screen and only then wraps every client
 * receiver, so payloads sent while consenting are not recorded. The wrappers replace entries in
 * the static PayloadTransport.CLIENT_RECEIVERS map, so restoreReceivers writes the originals back
 * after each test. The cases cover the disclaimer in a child JVM, merged mixins, Tangle payloads
 * and the follow prompt, every trigger, the ghost tree, the item, home and echo files, and names
 * and numbers at low and high severity.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.client.Disclaimer;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.ForgottenNames;
import dev.qualeza.mindworks.dementia.client.HomeMemory;
import dev.qualeza.mindworks.dementia.client.ItemMemory;
import dev.qualeza.mindworks.dementia.client.NumberFog;
import dev.qualeza.mindworks.dementia.client.TangleHouses;
import dev.qualeza.mindworks.dementia.client.echo.EchoMemory;
import dev.qualeza.mindworks.dementia.client.mixin.AbstractSoundInstanceAccessor;
import dev.qualeza.mindworks.dementia.client.mixin.SlotAccessor;
import dev.qualeza.mindworks.dementia.net.GhostTreePayload;
import dev.qualeza.mindworks.dementia.net.TangleHomePayload;
import dev.qualeza.mindworks.dementia.net.TangleMusicPayload;
import dev.qualeza.mindworks.dementia.net.TanglePathPayload;
import dev.qualeza.mindworks.dementia.net.TangleRegionPayload;
import dev.qualeza.mindworks.dementia.net.TangleWayPayload;
import dev.qualeza.mindworks.dementia.tangle.HouseBuilder;
import dev.qualeza.mindworks.dementia.tangle.TangleLayout;
import dev.qualeza.mindworks.dementia.tangle.TangleState;
import dev.qualeza.mindworks.net.MindStatePayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** The dementia mod's client jobs, played through the start, and the rules they rest on. */
class DementiaClientTest {
    /** Every {@code /mwtest} trigger the dementia mod registers. */
    static final String TRIGGERS = "chest_figure chest_rattle echo_surge ghost_tree sound_behind stranger_bed "
            + "tangle_crowd_leaves tangle_ember tangle_flat tangle_freeze tangle_grow tangle_knock tangle_neurons_die "
            + "tangle_plaques tangle_real_house tangle_song tangle_stars_out tangle_steps tangle_swell "
            + "tangle_thread_flash tangle_together_song tangle_two_suns tangle_wail tangle_wake tangle_wave "
            + "tangle_whisper tangle_worst tower_pull tower_watcher";

    /**
     * JUnit gives each test a fresh directory, and every file the game reads or writes here
     * (config, mindworks/items, mindworks/echoes) is resolved under it.
     */
    @TempDir
    Path folder;
    /**
     * Filled through told::add with each line the session reports; tests clear it before a step so
     * they check only what that step produced.
     */
    final List<String> told = new ArrayList<>();
    /** The payload types that reached the client's receivers. */
    final List<ResourceLocation> arrived = new ArrayList<>();
    /**
     * Copied from the static map when the test instance is built, before start() wraps anything,
     * so restoreReceivers has the unwrapped handlers to put back.
     */
    final Map<ResourceLocation, ClientPlayNetworking.PlayPayloadHandler<?>> receivers = new HashMap<>(PayloadTransport.CLIENT_RECEIVERS);

    @AfterEach
    void restoreReceivers() {
        // Without this, the next test's start() would wrap these wrappers, and its payloads would
        // also be added to this test's arrived list.
        PayloadTransport.CLIENT_RECEIVERS.putAll(receivers);
    }

    /** The start with the player consenting to dementia on the consent screen, every payload to the client noted on its way in. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    Start start() {
        // told::add hands the session this test's list, so messages from the consent screen onward
        // land in told.
        Start start = new Start(folder, "Player", told::add);
        // The ticks and presses all come before the receivers are wrapped, so payloads sent during
        // consent reach the original handlers and arrived starts out empty.
        start.tick();
        start.type("press Experience");
        start.type("press Done");
        start.tick();
        // Wraps each registered handler so that the id is recorded first and the original handler
        // runs after it. The raw cast is needed because the map holds handlers for wildcard
        // payload types. Receivers registered after this call are not wrapped.
        PayloadTransport.CLIENT_RECEIVERS.replaceAll((id, handler) -> (payload, context) -> {
            arrived.add(id);
            ((ClientPlayNetworking.PlayPayloadHandler) handler).receive(payload, context);
        });
        return start;
    }

    /**
     * Returns a copy so that messages told later cannot change the list the caller asserts on.
     */
    List<String> type(Start start, String line) {
        told.clear();
        start.type(line);
        return List.copyOf(told);
    }

    static Minecraft client() {
        return Minecraft.getInstance();
    }

    static void severity(Start start, float severity) {
        // Sent from the server as the illness's own state update; the tick after it lets the
        // client handle the payload before the caller reads any effect.
        ServerPlayNetworking.send(start.player(), new MindStatePayload(MindworksDementia.ILLNESS_ID, severity));
        start.tick();
    }

    @Test
    void theDementiaSectionFollowsMindworksInTheDisclaimerAndMustBeAcceptedToo() throws Exception {
        // Only the first two section ids are checked, and their order matters: mindworks first,
        // then mindworks_dementia.
        assertEquals(List.of("mindworks", "mindworks_dementia"), Disclaimer.sections().stream().map(Disclaimer.Section::id).toList().subList(0, 2));
        Path record = folder.resolve("config/mindworks/disclaimer.properties");
        Files.createDirectories(record.getParent());
        // Marks only the core section as accepted, so the dementia section is the one left to
        // accept.
        Files.writeString(record, "accepted=mindworks\n");
        // Runs Start's main in a separate JVM with the same classpath, in the temporary folder, so
        // the relative config path resolves there. Stderr is merged into stdout, so mixin errors
        // and exceptions show up in out.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Start.class.getName())
                .directory(folder.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(("\n".repeat(110) + "press I understand\nquit\n").getBytes(StandardCharsets.UTF_8));
        // Closing the child's input after quit means it reaches end of input instead of waiting
        // for more lines.
        process.getOutputStream().close();
        // Output is read to the end before waitFor, so the child cannot block on a full pipe while
        // the test waits for it to exit.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        assertTrue(out.startsWith("Before you play: [Find a helpline] [Back] [Read to the end (inactive)]\n"), out);
        assertFalse(out.contains("[mixin") || out.contains("Exception"), out);
        // The record now lists both ids, comma-separated, in acceptance order.
        assertTrue(Files.readString(record).contains("accepted=mindworks,mindworks_dementia"));
    }

    /** The mixins whose members were merged into the class. */
    static Set<String> mixedInto(Class<?> target) {
        // Only members that Mixin merged into the class carry MixinMerged, and its mixin value is
        // the mixin's class name. A class with no merged methods gives an empty set.
        return Arrays.stream(target.getDeclaredMethods()).map(method -> method.getAnnotation(MixinMerged.class))
                .filter(Objects::nonNull).map(MixinMerged::mixin).collect(Collectors.toSet());
    }

    @Test
    void theDementiaClientMixinsApplyBesideTheCoreOnes() {
        // Two mixins with the same simple name, one from the core package and one from the
        // dementia package, must both be merged into GuiGraphics.
        assertTrue(mixedInto(GuiGraphics.class).containsAll(List.of("dev.qualeza.mindworks.client.mixin.DrawContextMixin",
                "dev.qualeza.mindworks.dementia.client.mixin.DrawContextMixin")));
        assertTrue(mixedInto(ClientLevel.class).contains("dev.qualeza.mindworks.dementia.client.mixin.ClientWorldTimeMixin"));
        assertTrue(mixedInto(WolfModel.class).contains("dev.qualeza.mindworks.dementia.client.mixin.WolfEntityModelMixin"));
        // Accessor mixins are checked through the interface the target class is made to implement,
        // not through merged methods.
        assertTrue(SlotAccessor.class.isAssignableFrom(Slot.class));
        assertTrue(AbstractSoundInstanceAccessor.class.isAssignableFrom(AbstractSoundInstance.class));
    }

    @Test
    void theTanglesPayloadsReachTheClientWhoseEffectsTickInAndOutOfIt() {
        Start start = start();
        ServerPlayer player = start.player();
        start.join("Friend");
        start.type("/mindworks tangle enter");
        start.tick();
        // Entering moves the client's level to the Tangle dimension while the player keeps their
        // position.
        assertEquals(MindworksDementia.TANGLE, client().level.dimension());
        assertEquals(player.position(), client().player.position());
        assertTrue(arrived.contains(TangleRegionPayload.ID.id()), arrived.toString());
        // The client's house slot must match the slot of the region the server gave this player,
        // and the player must be its owner.
        assertEquals(TangleTest.region(start, player).slot(), TangleHouses.slot());
        assertEquals(player.getUUID(), TangleHouses.owner());
        // An attack click at the sky, as the mouse gives it, is held down for a tick and answered.
        client().player.setXRot(-90);
        start.type("key key.attack");
        start.tick();
        assertTrue(told.contains("[action bar] The sky is out of reach"), told.toString());
        // A guide's route, as PetWalker sends it to the player it leads, is taken by the client's path debug.
        assertTrue(ServerPlayNetworking.canSend(player, TanglePathPayload.ID));
        ServerPlayNetworking.send(player, new TanglePathPayload(List.of(0L, 1L), new byte[] {0, 1}, 1, true, 1L));
        start.tick();
        assertTrue(arrived.contains(TanglePathPayload.ID.id()), arrived.toString());
        start.type("as Friend /mindworks tangle visit Player");
        // Cleared after the visit, so only the payloads caused by remembering are counted, and
        // their order is checked: the way payload first, then the music payload.
        arrived.clear();
        start.type("as Friend /mindworks tangle remember");
        start.tick();
        assertEquals(List.of(TangleWayPayload.ID.id(), TangleMusicPayload.ID.id()), arrived);
        told.clear();
        TangleTest.ticks(start, 200);
        assertTrue(told.contains("[action bar] You remember this song"), told.toString());
        // Lying down in the true bed wakes the player, and home is told.
        TangleState.Region region = TangleTest.region(start, player);
        arrived.clear();
        // The true bed of the player's own house, placed from the corner of the region's slot and
        // seed.
        TangleTest.use(player, HouseBuilder.trueBed(region.house(), TangleLayout.corner(region.slot(), region.seed(), 0, 0)));
        TangleTest.ticks(start, 2);
        assertEquals(Level.OVERWORLD, client().level.dimension());
        assertTrue(arrived.contains(TangleHomePayload.ID.id()), arrived.toString());
        // Leaving the Tangle clears the client's house slot.
        assertNull(TangleHouses.slot());
        TangleTest.ticks(start, 200);
        // The title shows once the 200 ticks after waking have passed.
        assertEquals("Home", client().gui.title.getString());
    }

    @Test
    void aVisitorAskedToFollowAnswersOnTheScreenAndTheServerActs() {
        Start start = start();
        ServerPlayer friend = start.join("Friend");
        // Friend consents and runs the night command before the bed is used.
        start.type("as Friend " + DementiaTest.CONSENT);
        start.type("as Friend /mindworks tangle night");
        BlockPos foot = friend.blockPosition().relative(Direction.EAST, 2);
        // The bed faces east: the foot goes two blocks east of Friend and the head one block
        // further east, set as the HEAD part.
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST);
        start.server().overworld().setBlockAndUpdate(foot, bed);
        start.server().overworld().setBlockAndUpdate(foot.east(), bed.setValue(BedBlock.PART, BedPart.HEAD));
        // 13000 falls in the night part of the game's 24000-tick day, so the bed can be slept in.
        start.server().overworld().setDayTime(13000);
        TangleTest.use(friend, foot);
        // After 61 ticks of sleep, Friend is in the Tangle on the server.
        TangleTest.ticks(start, 61);
        assertEquals(MindworksDementia.TANGLE, friend.level().dimension());
        told.clear();
        TangleTest.use(start.player(), foot);
        start.tick();
        // The player using the same bed gets the follow prompt, and it is the only message told.
        assertEquals(List.of("Friend is lost: [Follow] [Stay]"), told);
        type(start, "press Stay");
        start.tick();
        // Stay closes the screen and leaves the player in the overworld; the bed can then be used
        // again for a second prompt.
        assertNull(client().screen);
        assertEquals(Level.OVERWORLD, start.player().level().dimension());
        TangleTest.use(start.player(), foot);
        start.tick();
        type(start, "press Follow");
        start.tick();
        // Follow moves the player to the Tangle on both the server and the client.
        assertEquals(MindworksDementia.TANGLE, start.player().level().dimension());
        assertEquals(MindworksDementia.TANGLE, client().level.dimension());
    }

    @Test
    void eachDementiaTriggerStartsInAndOutOfTheTangle() {
        Start start = start();
        // Every trigger runs twice, first after entering the Tangle and then after leaving it,
        // with five ticks after each so its effects start before the next one.
        for (String where : List.of("/mindworks tangle enter", "/mindworks tangle leave")) {
            start.type(where);
            for (String trigger : TRIGGERS.split(" ")) {
                // type returns only what this command told, so the check cannot be met by an
                // earlier trigger's message.
                assertTrue(type(start, "/mwtest " + trigger).contains("Started " + trigger), trigger);
                TangleTest.ticks(start, 5);
            }
        }
        // The plain song trigger plays poison_crystal, remembered aloud, though the together song went before it.
        type(start, "/mwtest tangle_song");
        // The 31 ticks give the song time to be remembered aloud.
        TangleTest.ticks(start, 31);
        assertTrue(told.contains("[action bar] You remember this song"), told.toString());
    }

    @Test
    void aGhostTreePlantedOnTheGrassIsThePlainsOakTheServerGrows() {
        Start start = start();
        List<GhostTreePayload> answers = new ArrayList<>();
        // Replaces the client's ghost tree handler with a collector, so the answer is captured and
        // not acted on; restoreReceivers puts the original back afterwards.
        PayloadTransport.CLIENT_RECEIVERS.put(GhostTreePayload.ID.id(), (payload, context) -> answers.add((GhostTreePayload) payload));
        // The client plants on the grass it sees out of the player's view, and asks the server for the biome's tree.
        assertEquals(List.of("Started ghost_tree"), type(start, "/mwtest ghost_tree"));
        start.tick();
        // The states are block-state ids, compared with the ids of the default oak log and oak
        // leaves states.
        List<Integer> states = answers.get(0).states();
        assertTrue(states.contains(Block.getId(Blocks.OAK_LOG.defaultBlockState()))
                && states.contains(Block.getId(Blocks.OAK_LEAVES.defaultBlockState())), states.toString());
    }

    @Test
    void itemMemoryRanksTheItemsInTheWorldsFileAndAddsNewOnes() throws Exception {
        Path file = folder.resolve("mindworks/items/sp_world.txt");
        Files.createDirectories(file.getParent());
        // Three valid tab-separated entries and one malformed line, so loading must skip the bad
        // line.
        Files.writeString(file, "minecraft:stick\t50\nminecraft:dirt\t100\nnot an entry\nminecraft:paper\t200\n");
        Start start = start();
        // The expected values fit each item's place in count order over the last place: with three
        // entries, stick is 0/2, dirt 1/2 and paper 2/2. The torch is not listed yet and ranks 1.
        assertEquals(List.of(0f, 0.5f, 1f, 1f), List.of(ItemMemory.rank(Items.STICK), ItemMemory.rank(Items.DIRT),
                ItemMemory.rank(Items.PAPER), ItemMemory.rank(Items.TORCH)));
        // A torch in the inventory at severity 0.5 is what gets it added to the file.
        client().player.getInventory().setItem(3, new ItemStack(Items.TORCH));
        severity(start, 0.5f);
        TangleTest.ticks(start, 20);
        // With four entries and the torch above paper, paper's place gives 2/3.
        assertEquals(2 / 3f, ItemMemory.rank(Items.PAPER));
        // The file is written off the test thread, so this polls up to 100 times, 20 ms apart,
        // about two seconds in all, before the final check.
        for (int i = 0; i < 100 && !Files.readString(file).contains("minecraft:torch\t"); i++) {
            Thread.sleep(20);
        }
        assertTrue(Files.readString(file).contains("minecraft:torch\t"));
    }

    @Test
    void homeMemoryKeepsTheLastBedForItsDimensionAcrossAStart() {
        Start start = start();
        BlockPos bed = new BlockPos(3, 64, -7);
        // The bed is set on the client player, and the tick lets HomeMemory take it up.
        client().player.startSleeping(bed);
        start.tick();
        assertEquals(bed, HomeMemory.bed());
        start.quit();
        start = start();
        // A fresh session in the same folder reads back the bed saved for the overworld.
        assertEquals(bed, HomeMemory.bed());
        start.type("/mindworks tangle enter");
        // The Tangle is a different dimension with no saved bed, so null comes back.
        assertNull(HomeMemory.bed(), "no bed in the Tangle");
    }

    @Test
    void echoMemoryReadsBackTheSamplesItWrote() throws Exception {
        Start start = start();
        // Paper goes in the selected hotbar slot, so the player is holding it while samples are
        // taken.
        client().player.getInventory().setItem(client().player.getInventory().selected, new ItemStack(Items.PAPER));
        severity(start, 0.5f);
        TangleTest.ticks(start, 30);
        List<EchoMemory.Sample> samples = EchoMemory.samples();
        assertTrue(samples.size() >= 2, samples.toString());
        start.quit();
        Path file = folder.resolve("mindworks/echoes/sp_world.bin");
        // The echo file is written off the test thread after quitting, so this waits up to about
        // two seconds for it to appear.
        for (int i = 0; i < 100 && !Files.exists(file); i++) {
            Thread.sleep(20);
        }
        // The new session is not ticked; constructing it is enough for EchoMemory to load what the
        // last one wrote.
        new Start(folder, "Player", told::add);
        assertEquals(samples, EchoMemory.samples());
    }

    @Test
    void namesAndNumbersStayAtLowSeverityAndSlipAtHigh() {
        Start start = start();
        ItemStack stick = new ItemStack(Items.STICK);
        ItemStack named = new ItemStack(Items.PAPER);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Rosie"));
        Component name = Component.literal("Stick");
        severity(start, 0.25f);
        assertEquals(name, ForgottenNames.apply(stick, name));
        // At severity 0.25, each of 50 keys leaves the number 40 as it is.
        for (int key = 0; key < 50; key++) {
            assertEquals("40", NumberFog.apply("count", 40, key, "40"));
        }
        severity(start, 0.99f);
        assertEquals("???", ForgottenNames.apply(stick, name).getString());
        // A stack with a custom name keeps that name even at 0.99.
        assertEquals("Rosie", ForgottenNames.apply(named, Component.literal("Rosie")).getString(), "your own names keep their letters");
        List<String> shown = new ArrayList<>();
        for (int key = 0; key < 50; key++) {
            String number = NumberFog.apply("count", 40, key, "40");
            assertNotEquals("40", number);
            // Any shown number that is not "?" must lie within 10 of the true value, so between 30
            // and 40 or 40 and 50, and never 40 itself.
            if (!number.equals("?")) assertTrue(Math.abs(Integer.parseInt(number) - 40) <= 10, number);
            shown.add(number);
        }
        assertTrue(shown.contains("?"), "at critical severity some read ?");
    }
}
