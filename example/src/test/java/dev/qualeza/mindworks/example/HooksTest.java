/*
 * Tests of the core mod's hooks, each played through a Start session in a temporary folder whose
 * reported lines go into told. The server-side cases cover keepsakes, songs remembered by renaming
 * a disc in an anvil, the remembered-house advancement, feeding a hurt wolf, and recognition
 * notices to a friend. critical raises the client's mind to full severity by the server's state
 * payload, and stranger adds a second player beside it. The client-side cases use these to check
 * that ghosts repeat a stranger's arrows, blocks and sounds, and that numbers and names are lost
 * from chat and tooltips.
 */
package dev.qualeza.mindworks.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualeza.mindworks.anchor.Comfort;
import dev.qualeza.mindworks.anchor.PetCare;
import dev.qualeza.mindworks.anchor.Songs;
import dev.qualeza.mindworks.block.MindworksBlocks;
import dev.qualeza.mindworks.client.SongPlayer;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.net.MindStatePayload;
import dev.qualeza.mindworks.net.RecognitionPayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.EitherHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the game does that the core mod's hooks hear of, played through the start. */
class HooksTest {
    /**
     * JUnit gives each test a fresh directory that the session uses for its files.
     */
    @TempDir
    Path folder;
    final List<String> told = new ArrayList<>();

    Start start() {
        Start start = new Start(folder, "Player", told::add);
        start.tick();
        // Messages from joining are cleared, so tests see only what their own steps told.
        told.clear();
        return start;
    }

    @Test
    void aNamedItemThrownByAFriendBecomesAKeepsakeWhenPickedUp() {
        Start start = start();
        ServerPlayer friend = start.join("Friend");
        ItemStack named = new ItemStack(Items.STICK);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Lucky stick"));
        // true throws the item the way a player does, so the usual pickup delay applies.
        friend.drop(named, true);
        // Thrown items wait two seconds before anyone can pick them up; the player standing there takes it.
        TangleTest.ticks(start, 41);
        // The player's first inventory slot is where the picked-up stick lands.
        ItemStack held = start.player().getInventory().getItem(0);
        assertEquals("Friend", Comfort.keepsakeFrom(held));
        assertTrue(told.contains("[action bar] A keepsake from Friend"), told.toString());
        assertTrue(told.contains("Player has made the advancement [Keepsake]"), told.toString());
    }

    @Test
    void aDiscRenamedInAnAnvilToASongsTitleIsRememberedTheNextTick() {
        Start start = start();
        ServerPlayer player = start.player();
        // A disc is what a jukebox plays; this one is renamed to a secret song's title.
        ItemStack disc = new ItemStack(Items.STICK);
        // The stick gets a jukebox component built in place: the sound event, a description, a
        // length of 178 seconds and a comparator output of 1.
        disc.set(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(new EitherHolder<>(Holder.direct(new JukeboxSong(
                Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.parse("music_disc.13"))),
                Component.literal("C418 - 13"), 178, 1))), true));
        player.getInventory().setItem(0, disc);
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new AnvilMenu(id, inventory), Component.literal("Repair & Name")));
        AnvilMenu anvil = (AnvilMenu) player.containerMenu;
        // The anvil's slots are 0 to 2, then the 27 main inventory slots as 3 to 29, so slot 30 is
        // the hotbar's first slot.
        anvil.clicked(30, 0, ClickType.PICKUP, player); // the hotbar's first slot
        // The carried disc is put into the anvil's first input.
        anvil.clicked(0, 0, ClickType.PICKUP, player);
        anvil.setItemName("Poison Crystal");
        // Taking slot 2, the result, completes the rename.
        anvil.clicked(2, 0, ClickType.PICKUP, player);
        // Nothing is remembered until the next tick handles the renamed disc.
        assertEquals(Map.of(), player.getAttachedOrCreate(Songs.REMEMBERED));
        start.tick();
        assertTrue(player.getAttachedOrCreate(Songs.REMEMBERED).containsKey("mindworks_dementia:poison_crystal"));
        assertTrue(player.containerMenu.getCarried().isEmpty(), "the disc is taken");
        assertTrue(told.contains("[action bar] You remembered Poison Crystal"), told.toString());
        assertTrue(told.contains("Player has made the advancement [A Secret Song]"), told.toString());
        assertTrue(SongPlayer.isPlaying(), "SongsPayload reached the client, which plays the song");
    }

    @Test
    void theBlockThatCompletesTheRememberedHouseEarnsIt() {
        Start start = start();
        ServerPlayer player = start.player();
        Level level = player.level();
        // The table sits six blocks east and six blocks south of the player, away from where they
        // stand.
        BlockPos table = player.blockPosition().offset(6, 0, 6);
        level.setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        for (int y = 0; y < 4; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // The walls are the outer ring of a 5 by 5 square around the table; the inside
                    // of layers 0 to 2 is left as it is.
                    boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    // Layer 3 is the planked roof. The door takes the middle of the north wall in
                    // layers 0 and 1, the four corners are logs, and layer 1 gets a glass pane in
                    // the middle of each wall except where the door is. The remaining wall blocks
                    // are planks.
                    BlockState state = y == 3 ? Blocks.OAK_PLANKS.defaultBlockState()
                            : !ring ? null
                            : dx == 0 && dz == -2 && y < 2 ? Blocks.OAK_DOOR.defaultBlockState()
                                    .setValue(DoorBlock.HALF, y == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER)
                            : Math.abs(dx) == 2 && Math.abs(dz) == 2 ? Blocks.OAK_LOG.defaultBlockState()
                            : y == 1 && (dx == 0 || dz == 0) ? Blocks.GLASS_PANE.defaultBlockState()
                            : Blocks.OAK_PLANKS.defaultBlockState();
                    // The roof's middle plank is left for the player to place.
                    if (state != null && !(y == 3 && dx == 0 && dz == 0)) level.setBlock(table.offset(dx, y, dz), state, 3);
                }
            }
        }
        player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS));
        // The roof plank east of the missing middle one; clicking its west face places the new
        // plank at table plus (0, 3, 0).
        BlockPos beside = table.offset(1, 3, 0);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(beside), Direction.WEST, beside, false));
        assertEquals(Blocks.OAK_PLANKS, level.getBlockState(table.offset(0, 3, 0)).getBlock());
        start.tick();
        // After one tick the advancement is the only message told.
        assertEquals(List.of("Player has made the advancement [The Remembered House]"), told);
    }

    @Test
    void aHurtTamedWolfFedMeatIsHealedAndItsBondGrows() {
        ServerPlayer player = start().player();
        Wolf wolf = EntityType.WOLF.create(player.level());
        // A wolf tamed by and owned by the player, with its health set to 10, is the hurt pet that
        // feeding should heal.
        wolf.setTame(true, false);
        wolf.setOwnerUUID(player.getUUID());
        wolf.setHealth(10.0F);
        player.level().addFreshEntity(wolf);
        // Two beef are given, so feeding is shown by exactly one being used.
        player.getInventory().setItem(0, new ItemStack(Items.BEEF, 2));
        player.interactOn(wolf, InteractionHand.MAIN_HAND);
        assertTrue(wolf.getHealth() > 10.0F);
        assertEquals(1, player.getMainHandItem().getCount());
        // After one feeding the bond is 0.15.
        assertEquals(0.15F, PetCare.bond(wolf), 1e-6F);
    }

    @Test
    void aFriendIsToldWhenNoLongerRecognisedAtMostOnceAMinute() {
        Start start = start();
        ServerPlayer friend = start.join("Friend");
        // Sharing is turned on, so the friend is told of recognition changes.
        start.type("/mindworks share true");
        told.clear();
        // As the client reports it: recognised, lost, recognised again, lost again within the minute.
        for (boolean recognised : new boolean[] {true, false, true, false}) {
            ClientPlayNetworking.send(new RecognitionPayload(friend.getUUID(), recognised));
            start.tick();
        }
        assertEquals(List.of("[Friend] [action bar] Player did not recognise you", "[Friend] [action bar] Player recognised you"), told);
    }

    /** The client's mind at its worst, as the server says (the consent screen offered on joining put away). */
    static void critical(Start start) {
        // Cancel puts away the consent screen offered on joining before the server sends severity
        // 1.0.
        start.type("press Cancel");
        ServerPlayNetworking.send(start.player(), new MindStatePayload(MindworksDementia.ILLNESS_ID, 1.0f));
        start.tick();
    }

    /** Another player joins beside that mind: a stranger on the client, copied by ghosts. */
    static RemotePlayer stranger(Start start) {
        critical(start);
        ServerPlayer friend = start.join("Friend");
        // Moving the friend four blocks along x sets them apart from the player, and the tick lets
        // the client see the move.
        friend.moveTo(friend.getX() + 4, friend.getY(), friend.getZ(), 0, 0);
        start.tick();
        // The friend is looked up on the client, where they appear as a RemotePlayer.
        return (RemotePlayer) Minecraft.getInstance().level.getPlayerByUUID(friend.getUUID());
    }

    @Test
    void aStrangersArrowIsShotAgainByEachOfTheirGhosts() {
        Start start = start();
        RemotePlayer friend = stranger(start);
        ClientLevel level = Minecraft.getInstance().level;
        Arrow arrow = new Arrow(EntityType.ARROW, level);
        arrow.setOwner(friend);
        arrow.moveTo(friend.getX(), friend.getEyeY(), friend.getZ(), 0, 0);
        arrow.setDeltaMovement(0, 0, 2);
        // The arrow is added only to the client's level, as if the game had spawned it there.
        level.addEntity(arrow);
        start.tick();
        int arrows = 0;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Arrow) arrows++;
        }
        // The friend's own arrow is among the eight, so the ghosts shot seven copies.
        assertEquals(8, arrows);
    }

    @Test
    void aBlockChangedBesideAStrangerIsRepeatedByTheirGhosts() {
        Start start = start();
        RemotePlayer friend = stranger(start);
        ClientLevel level = Minecraft.getInstance().level;
        // Set on the server, the block reaches the client as the game's block update.
        start.player().level().setBlock(friend.blockPosition().east(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        int ghosts = 0;
        // Scans 12 blocks each way horizontally and 2 vertically around the friend, a 25 by 5 by
        // 25 box.
        for (BlockPos pos : BlockPos.betweenClosed(friend.blockPosition().offset(-12, -2, -12), friend.blockPosition().offset(12, 2, 12))) {
            if (level.getBlockState(pos).is(MindworksBlocks.GHOST)) ghosts++;
        }
        // Seven ghost blocks, one for each ghost repeating the change.
        assertEquals(7, ghosts);
    }

    @Test
    void aStrangersSoundIsHeardAgainFromEachOfTheirGhosts() {
        Start start = start();
        RemotePlayer friend = stranger(start);
        Minecraft client = Minecraft.getInstance();
        int before = client.getSoundManager().playing().size();
        // As the game's sound packet has the client's level play a sound the friend made.
        client.level.playSeededSound(client.player, friend.getX(), friend.getY(), friend.getZ(),
                Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.parse("entity.player.hurt"))),
                SoundSource.PLAYERS, 1.0F, 1.0F, 7L);
        // Eight new sounds: the friend's own and one from each of the seven ghosts.
        assertEquals(8, client.getSoundManager().playing().size() - before);
    }

    @Test
    void coordinatesInChatAreLostToAMindInCrisis() {
        Start start = start();
        critical(start);
        told.clear();
        // Sent from the server as a chat message; the tick lets the client receive and show it.
        start.player().displayClientMessage(Component.literal("Meet me at 120, 64, -35"), false);
        start.tick();
        // Each of the three numbers is replaced by ???, and the rest of the text is kept.
        assertEquals(List.of("Meet me at ???, ???, ???"), told);
    }

    @Test
    void anItemsNameIsForgottenInItsTooltip() {
        Start start = start();
        critical(start);
        ItemStack stick = new ItemStack(Items.STICK);
        // What the inventory screen asks for when the stick is hovered.
        List<Component> tooltip = stick.getTooltipLines(new Item.TooltipContext() { }, Minecraft.getInstance().player, new TooltipFlag() { });
        assertEquals("???", tooltip.get(0).getString());
    }
}
