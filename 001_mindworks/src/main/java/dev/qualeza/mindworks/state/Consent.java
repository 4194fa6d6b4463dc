package dev.qualeza.mindworks.state;

import dev.qualeza.mindworks.api.Illness;
import dev.qualeza.mindworks.api.Illnesses;
import dev.qualeza.mindworks.net.ConsentAnswerPayload;
import dev.qualeza.mindworks.net.ConsentOfferPayload;
import dev.qualeza.mindworks.net.ShareAnswerPayload;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** the consent negotiation for a session: when someone joins, build the offer of every enabled illness
    and send it; each answer updates their consent flags and the offer is sent again. */
public final class Consent {

    private Consent() {}

    public static void init() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> offer(handler.getPlayer()));

        ServerPlayNetworking.registerGlobalReceiver(ConsentAnswerPayload.ID, (payload, context) -> {
            Illness illness = Illnesses.get(payload.illness());
            // the id comes from the client, so an unregistered or server-disabled illness is
            // ignored without changing state or replying.
            if (illness == null || !ServerConfig.enabled(payload.illness())) return; // unknown, or disabled
            MindStates.of(context.player()).setConsent(payload.illness(), payload.consent());
            // a declined illness goes out as zero here, because setConsent has just dropped its
            // severity.
            MindStates.sync(context.player(), payload.illness());
            offer(context.player()); // send the updated offer
        });

        ServerPlayNetworking.registerGlobalReceiver(ShareAnswerPayload.ID, (payload, context) -> {
            MindStates.of(context.player()).setShare(payload.share());
            offer(context.player()); // resend the offer with the new share flag
        });
    }

    /** open (or re-open) the negotiation; skipped entirely for vanilla clients. */
    public static void offer(ServerPlayer player) {
        // clients without the mod have no receiver for the offer, so they get nothing, and
        // returning here also means no mind state is attached for them.
        if (!ServerPlayNetworking.canSend(player, ConsentOfferPayload.ID)) return;
        MindState state = MindStates.of(player);
        // only enabled illnesses are listed, each with its answered flag and current yes, so a
        // resent offer shows the latest answers.
        List<ConsentOfferPayload.Entry> entries = Illnesses.all().stream()
                .filter(i -> ServerConfig.enabled(i.id()))
                .map(i -> new ConsentOfferPayload.Entry(i.id(), state.hasChosen(i.id()), state.consents(i.id())))
                .toList();
        ServerPlayNetworking.send(player, new ConsentOfferPayload(entries, state.shares()));
    }
}
