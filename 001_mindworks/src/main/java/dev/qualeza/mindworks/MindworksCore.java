/*
 * Mod entrypoint that registers the fourteen imported network payload types with Fabric at
 * startup, then initializes the state, content, anchor, debug and command subsystems in a fixed
 * sequence. Payloads are split by direction. Mind state, mood, debug state, debug events, consent
 * offers and songs go to the server-to-client registry. Recognitions, debug subscription, stress,
 * consent and share answers, photos, pet shots and prints go to the client-to-server registry. The
 * static id helper builds resource locations in the mod namespace and is used by other classes,
 * such as the advancement ids.
 */
package dev.qualeza.mindworks;

import dev.qualeza.mindworks.anchor.Activities;
import dev.qualeza.mindworks.anchor.AnchorSystem;
import dev.qualeza.mindworks.anchor.Body;
import dev.qualeza.mindworks.anchor.Calm;
import dev.qualeza.mindworks.anchor.Comfort;
import dev.qualeza.mindworks.anchor.Distress;
import dev.qualeza.mindworks.anchor.FriendHarm;
import dev.qualeza.mindworks.anchor.PetCare;
import dev.qualeza.mindworks.anchor.Printing;
import dev.qualeza.mindworks.anchor.Recognitions;
import dev.qualeza.mindworks.anchor.Separation;
import dev.qualeza.mindworks.anchor.Songs;
import dev.qualeza.mindworks.anchor.Stressors;
import dev.qualeza.mindworks.block.MindworksBlocks;
import dev.qualeza.mindworks.command.MindworksCommand;
import dev.qualeza.mindworks.debug.DebugFeed;
import dev.qualeza.mindworks.entity.MindworksEntities;
import dev.qualeza.mindworks.net.ConsentAnswerPayload;
import dev.qualeza.mindworks.net.ConsentOfferPayload;
import dev.qualeza.mindworks.net.DebugEventPayload;
import dev.qualeza.mindworks.net.DebugStatePayload;
import dev.qualeza.mindworks.net.DebugSubscribePayload;
import dev.qualeza.mindworks.net.MindStatePayload;
import dev.qualeza.mindworks.net.MoodPayload;
import dev.qualeza.mindworks.net.PetShotPayload;
import dev.qualeza.mindworks.net.PhotoPayload;
import dev.qualeza.mindworks.net.PrintPayload;
import dev.qualeza.mindworks.net.RecognitionPayload;
import dev.qualeza.mindworks.net.ShareAnswerPayload;
import dev.qualeza.mindworks.net.SongsPayload;
import dev.qualeza.mindworks.net.StressPayload;
import dev.qualeza.mindworks.particle.MindworksParticles;
import dev.qualeza.mindworks.state.Consent;
import dev.qualeza.mindworks.state.MindStates;
import dev.qualeza.mindworks.state.ServerConfig;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.resources.ResourceLocation;

/**
 * Common entrypoint for the mindworks stack: registers the payload types
 * and initializes each subsystem during {@link #onInitialize()}.
 */
public class MindworksCore implements ModInitializer {
    /**
     * Namespace used by id(), so every advancement id in MindworksAdvancements resolves to
     * mindworks:coping/... and must match data under that namespace.
     */
    public static final String MOD_ID = "mindworks";

    /**
     * Prefixes a path with the mod namespace, e.g. id("coping/rest") gives mindworks:coping/rest;
     * fromNamespaceAndPath throws if the path holds characters not allowed in a resource location.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Fabric needs each payload type registered with its codec before any code sends or
        // receives it, so registration runs ahead of the subsystems that use networking.
        PayloadTypeRegistry.playS2C().register(MindStatePayload.ID, MindStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MoodPayload.ID, MoodPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RecognitionPayload.ID, RecognitionPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DebugSubscribePayload.ID, DebugSubscribePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StressPayload.ID, StressPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DebugStatePayload.ID, DebugStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DebugEventPayload.ID, DebugEventPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ConsentOfferPayload.ID, ConsentOfferPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ConsentAnswerPayload.ID, ConsentAnswerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShareAnswerPayload.ID, ShareAnswerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PhotoPayload.ID, PhotoPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PetShotPayload.ID, PetShotPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PrintPayload.ID, PrintPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SongsPayload.ID, SongsPayload.CODEC);
        // Subsystems initialize in this sequence. AnchorSystem.init and Activities.init only
        // register server event callbacks, so their real work runs later on ticks and player
        // events, not during startup.
        MindStates.init();
        ServerConfig.init();
        Consent.init();
        MindworksBlocks.init();
        MindworksEntities.init();
        MindworksParticles.init();
        AnchorSystem.init();
        Recognitions.init();
        Distress.init();
        Calm.init();
        FriendHarm.init();
        PetCare.init();
        Printing.init();
        Stressors.init();
        Separation.init();
        Body.init();
        Activities.init();
        Comfort.init();
        Songs.init();
        DebugFeed.init();
        MindworksCommand.init();
    }
}
