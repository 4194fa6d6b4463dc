package dev.qualeza.mindworks.anchor;

import com.mojang.serialization.Codec;

import dev.qualeza.mindworks.MindworksAdvancements;
import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.debug.DebugFeed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;

/** Comfort objects. A named item picked up from another player becomes a keepsake; pet photos,
 *  keepsakes and filled maps named after one of your pets count as comfort, and holding one
 *  raises Calm. Also builds the photo items and remembers the names of your pets. */
public final class Comfort {
    /**
     * Holds the giver's name as a plain string. Its presence alone makes a stack a keepsake.
     */
    public static final String KEEPSAKE_KEY = "mindworks_keepsake_from";
    /**
     * Holds the pet's name. Only photo() sets it, so only those stacks pass isPhoto(); printed
     * photos do not.
     */
    public static final String PHOTO_KEY = "mindworks_photo_of";
    /** custom_model_data value marking paper as a photo. */
    public static final int PHOTO_MODEL = 73010;
    /** The photo's PNG bytes. */
    public static final String PHOTO_IMAGE_KEY = "mindworks_photo_png";
    /**
     * 48 * 1024 = 49,152 bytes.
     */
    public static final int PHOTO_MAX_BYTES = 48 * 1024;
    /** The photo's scene: compressed NBT holding the pictured entities. */
    public static final String PHOTO_SCENE_KEY = "mindworks_photo_scene";
    /**
     * Once the list grows past this, the oldest names are dropped first.
     */
    private static final int MAX_PET_NAMES = 16;
    /**
     * Blocks added on every side of the player's bounding box when scanning for pets.
     */
    private static final double PET_SCAN = 32f;
    /**
     * 20 ticks, which is once a second at the normal tick rate.
     */
    private static final int INTERVAL_TICKS = 20;
    /**
     * 200 ticks, every 10 s. This must stay a multiple of INTERVAL_TICKS, because the scan only
     * runs on ticks that pass the interval check.
     */
    private static final int PET_SCAN_TICKS = 200;
    /**
     * The initial list from List::of is immutable, so writers must copy it and set a new list.
     */
    public static final AttachmentType<List<String>> PET_NAMES = AttachmentRegistry.<List<String>>builder()
        .persistent(Codec.STRING.listOf())
        .copyOnDeath() // kept across death
        .initializer(List::of)
        .buildAndRegister(MindworksCore.id("pet_names"));
    /**
     * Maps a player UUID to the comfort kind held at the last check. No entry means none was held,
     * which is how a fresh start of holding is detected.
     */
    private static final Map<UUID, String> HOLDING = new HashMap<>();

    private Comfort() {}

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Comfort::tick);
        // Dropping the entry on disconnect keeps the map bounded, and a player who rejoins gets
        // the holding feedback again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> HOLDING.remove(handler.player.getUUID()));
    }

    /** Pickup seam: a named item thrown by another player becomes a keepsake when picked up; items you
     *  dropped yourself stay ordinary, and an existing keepsake keeps its giver. */
    public static void onPickup(ItemEntity item, Player collector) {
        ItemStack stack = item.getItem();
        if (item.level().isClientSide || !(collector instanceof ServerPlayer player)) return;
        // Items with no player thrower, and the collector's own drops, stay ordinary.
        if (!(item.getOwner() instanceof ServerPlayer giver) || giver == collector) return;
        // Unnamed items never become keepsakes, and an existing keepsake keeps its first giver.
        if (!stack.has(DataComponents.CUSTOM_NAME) || isKeepsake(stack)) return;
        // Stores the giver's name as it reads now, not their UUID.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, nbt -> nbt.putString(KEEPSAKE_KEY, giver.getName().getString()));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        player.displayClientMessage(Component.translatable("mindworks.comfort.keepsake.given", giver.getDisplayName()), true);
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6f, 1.2f);
        MindworksAdvancements.grant(player, MindworksAdvancements.KEEPSAKE);
    }

    /** Builds a single pet-photo paper: the pet's name and, when given, the PNG. */
    public static ItemStack photo(TamableAnimal pet, byte[] png) {
        // The pet must have a custom name, since getCustomName() is null otherwise.
        String name = pet.getCustomName().getString();
        ItemStack photo = new ItemStack(Items.PAPER);
        CustomData.update(DataComponents.CUSTOM_DATA, photo, nbt -> {
            nbt.putString(PHOTO_KEY, name);
            // With a null png no image key is written, and photoImage() later returns null.
            if (png != null) nbt.putByteArray(PHOTO_IMAGE_KEY, png);
        });
        photo.set(DataComponents.ITEM_NAME, Component.translatable("item.mindworks.pet_photo", name));
        photo.set(DataComponents.LORE, new ItemLore(java.util.List.of(
            Component.translatable("item.mindworks.pet_photo.lore").withStyle(ChatFormatting.GRAY))));
        // Uses the same model value as printed photos, so both render alike.
        photo.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(PHOTO_MODEL));
        // Kept at one per slot so identical photos never merge into a stack.
        photo.set(DataComponents.MAX_STACK_SIZE, 1);
        return photo;
    }

    /** A printed photo: the PNG, plus the scene when it is not empty. */
    public static ItemStack printed(byte[] png, byte[] scene) {
        ItemStack photo = new ItemStack(Items.PAPER);
        CustomData.update(DataComponents.CUSTOM_DATA, photo, nbt -> {
            // png and scene must be non-null, because scene.length is read directly.
            nbt.putByteArray(PHOTO_IMAGE_KEY, png);
            // An empty scene writes no key, so photoScene() returns null for this stack.
            if (scene.length > 0) nbt.putByteArray(PHOTO_SCENE_KEY, scene);
        });
        photo.set(DataComponents.ITEM_NAME, Component.translatable("item.mindworks.photo"));
        photo.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(PHOTO_MODEL));
        photo.set(DataComponents.MAX_STACK_SIZE, 1);
        return photo;
    }

    /**
     * The name of the first entity in the scene whose {@code Owner} is the player: its custom name,
     * else the name of its type. Null when there is none or the scene cannot be read.
     */
    public static String ownPetIn(byte[] scene, ServerPlayer player) {
        // An empty scene returns null without parsing. A null scene is not accepted.
        if (scene.length == 0) return null;
        CompoundTag nbt;
        try {
            // Reading stops once 1536 * 1024 = 1,572,864 bytes have been accounted.
            nbt = NbtIo.readCompressed(new ByteArrayInputStream(scene), NbtAccounter.create(1536 * 1024L));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        // A missing or differently typed entities list reads as empty, which gives null.
        for (Tag element : nbt.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag data = ((CompoundTag) element).getCompound("data");
            // Entities without a UUID Owner, or owned by someone else, are skipped.
            if (!data.hasUUID("Owner") || !player.getUUID().equals(data.getUUID("Owner"))) continue;
            Component custom = data.contains("CustomName", Tag.TAG_STRING)
                ? Component.Serializer.fromJson(data.getString("CustomName"), player.registryAccess()) : null;
            if (custom != null) return custom.getString();
            // The first owned entity decides the result even without a custom name. An unknown id
            // gives "?".
            return EntityType.byString(data.getString("id"))
                .map(type -> type.getDescription().getString()).orElse("?");
        }
        return null;
    }

    /** The scene a printed photo carries, or null for any other stack. */
    public static byte[] photoScene(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag() copies the whole custom data on every call.
        return data != null && data.contains(PHOTO_SCENE_KEY)
            ? data.copyTag().getByteArray(PHOTO_SCENE_KEY) : null;
    }

    /** The PNG stored on this photo, if it has one. */
    public static byte[] photoImage(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(PHOTO_IMAGE_KEY)
            ? data.copyTag().getByteArray(PHOTO_IMAGE_KEY) : null;
    }

    /** Whether this stack is a pet photo. */
    public static boolean isPhoto(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(PHOTO_KEY);
    }

    /** Who gave this keepsake, or null if the stack is not one. */
    public static String keepsakeFrom(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(KEEPSAKE_KEY) ? data.copyTag().getString(KEEPSAKE_KEY) : null;
    }

    /** Whether the stack is Mindworks comfort (photo or keepsake). */
    public static boolean isComfort(ItemStack stack) {
        return isPhoto(stack) || isKeepsake(stack);
    }

    public static boolean isKeepsake(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(KEEPSAKE_KEY);
    }

    /** Remembers a named pet's name for its owner, keeping only the latest MAX_PET_NAMES names. */
    public static void rememberPet(ServerPlayer owner, TamableAnimal pet) {
        if (!pet.hasCustomName()) return;
        String name = pet.getCustomName().getString();
        List<String> names = owner.getAttachedOrCreate(PET_NAMES);
        // Repeated names are ignored and keep their old place, so the order is by first sighting.
        if (names.contains(name)) return;
        // Copied because the stored list may be the immutable initial one.
        List<String> updated = new ArrayList<>(names);
        updated.add(name);
        while (updated.size() > MAX_PET_NAMES) updated.removeFirst();
        owner.setAttached(PET_NAMES, updated);
    }

    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL_TICKS != 0) return;
        boolean scanPets = server.getTickCount() % PET_SCAN_TICKS == 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (scanPets) {
                // Only tamed pets owned by this player within PET_SCAN blocks are remembered.
                player.level().getEntitiesOfClass(TamableAnimal.class, player.getBoundingBox().inflate(PET_SCAN),
                        p -> p.isTame() && p.isOwnedBy(player)).forEach(p -> rememberPet(player, p));
            }
            // The main hand wins. The offhand is checked only when the main hand holds no comfort.
            String main = kind(player, player.getMainHandItem());
            String kind = main != null ? main : kind(player, player.getOffhandItem());
            // Clearing the entry makes the next comfort held count as a fresh start.
            if (kind == null) { HOLDING.remove(player.getUUID()); continue; }
            String before = HOLDING.put(player.getUUID(), kind);
            // Logged only when the kind changes.
            if (!kind.equals(before)) DebugFeed.event(player, "holding a %s", kind);
            if (before == null) { // started holding a comfort after holding none
                // Switching from one kind to another does not repeat this feedback.
                MindworksAdvancements.grant(player, MindworksAdvancements.FAMILIAR);
                player.displayClientMessage(Component.translatable("mindworks.comfort.holding"), true);
                player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.3f, 0.9f);
            }
            // Applied on every interval while a comfort is held, not only when holding starts.
            Calm.raiseTo(player, 0.012f, 0.35f);
        }
    }

    private static String kind(ServerPlayer player, ItemStack stack) {
        // Checked before the name test because pet photos carry ITEM_NAME, not CUSTOM_NAME.
        if (isPhoto(stack)) return "pet photo";
        // This means a keepsake that has lost its custom name no longer counts.
        if (stack.isEmpty() || !stack.has(DataComponents.CUSTOM_NAME)) return null;
        if (isKeepsake(stack)) return "keepsake";
        // A filled map named after one of your pets counts as a pet photo.
        if (stack.is(Items.FILLED_MAP)
            && player.getAttachedOrCreate(PET_NAMES).contains(stack.getHoverName().getString()))
            return "pet photo";
        return null;
    }
}
