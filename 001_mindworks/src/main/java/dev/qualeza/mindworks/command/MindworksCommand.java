/*
 * Registers the /mindworks command tree with Brigadier and runs its three live subcommands against
 * the calling player's MindState from MindStates. Consent checks that the illness id is known and
 * enabled before storing the choice. Share stores a sharing flag, and both then call
 * Consent.offer; consent also syncs the changed illness. Status lists the consented illnesses and
 * gives operators (permission level 2) the raw numbers. Every handler needs a player source and
 * returns 1 on success or 0 after sending a failure message.
 */
package dev.qualeza.mindworks.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.qualeza.mindworks.anchor.Calm;
import dev.qualeza.mindworks.anchor.Distress;
import dev.qualeza.mindworks.anchor.PetCare;
import dev.qualeza.mindworks.api.Illness;
import dev.qualeza.mindworks.api.Illnesses;
import dev.qualeza.mindworks.state.Consent;
import dev.qualeza.mindworks.state.MindState;
import dev.qualeza.mindworks.state.MindStates;
import dev.qualeza.mindworks.state.ServerConfig;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /mindworks consent <illness> <bool>}, {@code /mindworks share <bool>} and
 * {@code /mindworks status}, which lists the player's consents; operators also see
 * the raw numbers.
 */
public final class MindworksCommand {
    private MindworksCommand() {
    }

    public static void init() {
        // init only hooks the callback; the tree itself is built each time the callback fires with
        // a dispatcher.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, env) -> {
            // Consent needs an illness id and a boolean, share needs only the boolean, and status
            // takes no argument; both booleans are named value, and the handlers read them back by
            // that name.
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("mindworks")
                    .then(Commands.literal("consent")
                            .then(Commands.argument("illness", ResourceLocationArgument.id())
                                    .suggests(MindworksCommand::suggestIllness)
                                    .then(Commands.argument("value", BoolArgumentType.bool())
                                            .executes(MindworksCommand::consent))))
                    .then(Commands.literal("share")
                            .then(Commands.argument("value", BoolArgumentType.bool())
                                    .executes(MindworksCommand::share)))
                    .then(Commands.literal("status")
                            .executes(MindworksCommand::status));
            dispatcher.register(root);
        });
    }

    /**
     * Offers every id in Illnesses.all(), matched against the text typed so far; the list includes
     * ids disabled in the server config, which consent then rejects when run.
     */
    private static <S> CompletableFuture<Suggestions> suggestIllness(CommandContext<S> ctx, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggestResource(
                Illnesses.all().stream().map(Illness::id), builder);
    }

    private static int consent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws a CommandSyntaxException for non-player sources such as the console, so nothing
        // below runs for them.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "illness");
        // The argument parser accepts any well-formed id, so an id that names no illness has to be
        // caught here.
        if (Illnesses.get(id) == null) {
            ctx.getSource().sendFailure(Component.translatable("mindworks.command.unknown", id.toString()));
            return 0;
        }
        // Illnesses disabled in the server config cannot be consented to.
        if (!ServerConfig.enabled(id)) {
            ctx.getSource().sendFailure(Component.translatable("mindworks.command.disabled", id.toString()));
            return 0;
        }
        boolean value = BoolArgumentType.getBool(ctx, "value");
        // The value is stored before the sync and before Consent.offer, so both run against the
        // updated consent.
        MindStates.of(player).setConsent(id, value);
        MindStates.sync(player, id);
        Consent.offer(player);
        // The false argument keeps this feedback from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.translatable(value
                ? "mindworks.command.consent.on" : "mindworks.command.consent.off", id.toString()), false);
        return 1;
    }

    private static int share(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        boolean value = BoolArgumentType.getBool(ctx, "value");
        // Only the share flag changes, so no illness is synced here; Consent.offer still follows
        // the change as in consent.
        MindStates.of(player).setShare(value);
        Consent.offer(player);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                value ? "mindworks.command.share.on" : "mindworks.command.share.off"), false);
        return 1;
    }

    /**
     * Lists the illnesses the player consented to. Operators also see severity, peak
     * and floor per illness, plus distress, calm and pet anchors.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MindState state = MindStates.of(player);
        // A supporter-only state gets this single message and no illness list, even for operators.
        if (state.isSupporterOnly()) {
            ctx.getSource().sendSuccess(() -> Component.translatable("mindworks.command.status.supporter"), false);
            return 1;
        }
        // The same level-2 check gates both the per-illness numbers and the closing anchor line.
        boolean op = ctx.getSource().hasPermission(2);
        for (Illness illness : Illnesses.all()) {
            // Illnesses without consent are skipped entirely, so a player with no consents gets no
            // lines from this loop.
            if (state.consents(illness.id())) {
                ctx.getSource().sendSuccess(() -> Component.literal(illness.id()
                        + ": consented"), false);
                if (op) {
                    // The floor is derived as peak times the illness's retention: a peak of 0.8
                    // with retention 0.25 prints floor 0.20000.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "  severity %.5f, peak %.5f, floor %.5f".formatted(
                                    state.severity(illness.id()),
                                    state.peak(illness.id()),
                                    state.peak(illness.id()) * illness.retention())), false);
                }
            }
        }
        if (op) {
            // Printed once after the loop because distress, calm and pet anchors belong to the
            // player, not to one illness; calm is looked up by UUID.
            ctx.getSource().sendSuccess(() -> Component.literal("  distress %.4f, calm %.4f, pets %.4f anchors"
                    .formatted(Distress.get(player), Calm.get(player.getUUID()), PetCare.anchors(player))), false);
        }
        return 1;
    }

    /** Debug override: sets severity and peak of a consented illness. Not registered. */
    private static int debugSeverity(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "illness");
        MindState state = MindStates.of(player);
        // Unlike consent, this requires only existing consent and does not look the id up in
        // Illnesses or check the server config.
        if (!state.consents(id)) {
            ctx.getSource().sendFailure(Component.literal("Not consented to " + id));
            return 0;
        }
        float value = FloatArgumentType.getFloat(ctx, "value");
        // Per its message, severity and peak both end up equal to value, and the sync runs after
        // the change.
        state.resetSeverity(id, value);
        MindStates.sync(player, id);
        ctx.getSource().sendSuccess(() -> Component.literal(id + " severity = peak = " + value), false);
        return 1;
    }

    private static int debugDistress(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        float value = FloatArgumentType.getFloat(ctx, "value");
        // Sets distress directly, with no consent or illness check.
        Distress.set(player, value);
        ctx.getSource().sendSuccess(() -> Component.literal("distress = " + value), false);
        return 1;
    }

    /** Operator check (permission level 2). */
    private static boolean isOp(CommandSourceStack src) {
        return src.hasPermission(2);
    }
}
