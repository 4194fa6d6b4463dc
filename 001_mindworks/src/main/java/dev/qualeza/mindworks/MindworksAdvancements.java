/*
 * Awards and queries the advancements in the coping tree for a server player. Each constant names
 * one advancement in the mod namespace. Both grant and has look that id up in the server's loaded
 * advancement set and then read the player's progress. An id with no loaded advancement therefore
 * counts as not earned and is never awarded.
 */
package dev.qualeza.mindworks;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side awarding for the coping advancement tree.
 *
 * <p>Every grant no-ops when the advancement is missing or already earned,
 * so callers may award unconditionally.
 */
public final class MindworksAdvancements {
    public static final ResourceLocation ROOT = MindworksCore.id("coping/root");
    public static final ResourceLocation PET = MindworksCore.id("coping/pet");
    public static final ResourceLocation KEEPSAKE = MindworksCore.id("coping/keepsake");
    public static final ResourceLocation CLARITY = MindworksCore.id("coping/clarity");
    public static final ResourceLocation COMPANY = MindworksCore.id("coping/company");
    public static final ResourceLocation FAMILIAR = MindworksCore.id("coping/familiar");
    public static final ResourceLocation MUSIC = MindworksCore.id("coping/music");
    public static final ResourceLocation SONG = MindworksCore.id("coping/song");
    public static final ResourceLocation EVERY_SONG = MindworksCore.id("coping/every_song");
    public static final ResourceLocation SECRET_SONG = MindworksCore.id("coping/secret_song");
    public static final ResourceLocation CAMPFIRE = MindworksCore.id("coping/campfire");
    public static final ResourceLocation SNAPSHOT = MindworksCore.id("coping/snapshot");
    public static final ResourceLocation REST = MindworksCore.id("coping/rest");
    public static final ResourceLocation REMEMBERED_HOUSE = MindworksCore.id("coping/remembered_house");

    private MindworksAdvancements() {
    }

    /** Grant an advancement if it exists and is not already earned. */
    public static void grant(ServerPlayer player, ResourceLocation id) {
        // The lookup returns null when no advancement with this id is loaded, which is why both
        // methods test for null before reading progress.
        AdvancementHolder entry = player.server.getAdvancements().get(id);
        if (entry == null || player.getAdvancements().getOrStartProgress(entry).isDone()) {
            return;
        }
        // Completes the advancement by awarding its criterion named "done", so each coping
        // advancement must define a criterion with exactly that name.
        player.getAdvancements().award(entry, "done");
    }

    /** Whether the advancement is already earned. */
    public static boolean has(ServerPlayer player, ResourceLocation id) {
        AdvancementHolder entry = player.server.getAdvancements().get(id);
        return entry != null && player.getAdvancements().getOrStartProgress(entry).isDone();
    }
}
