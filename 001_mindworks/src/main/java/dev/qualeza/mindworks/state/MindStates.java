package dev.qualeza.mindworks.state;

import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.net.MindStatePayload;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** reading and syncing the mind state. the attachment registers here, and {@link #sync} sends an
    illness's level to the client. */
public final class MindStates {

    private MindStates() {}

    /** persisted and kept across death; not synced automatically, see {@link #sync}. */
    public static final AttachmentType<MindState> ATTACHMENT = AttachmentRegistry.<MindState>builder()
            .persistent(MindState.CODEC)
            .copyOnDeath()
            .initializer(MindState::new)
            .buildAndRegister(MindworksCore.id("mind_state"));

    /** force class-load so the attachment registers. */
    public static void init() {}

    /** the player's mind state, created on demand. */
    public static MindState of(ServerPlayer player) {
        // creates and attaches a default state (nothing consented, share off) on first access, so
        // callers never get null.
        return player.getAttachedOrCreate(ATTACHMENT);
    }

    /** creative and spectator players are paused. */
    public static boolean isPaused(ServerPlayer player) {
        return player.isCreative() || player.isSpectator();
    }

    /** pushes one illness's level to the client; a declined illness goes out as zero. */
    public static void sync(ServerPlayer player, ResourceLocation illness) {
        MindState state = of(player);
        // gating on consents() also zeroes an illness the server disabled, even if a severity is
        // still stored for it.
        float value = state.consents(illness) ? state.severity(illness) : 0f;
        ServerPlayNetworking.send(player, new MindStatePayload(illness, value));
    }
}
