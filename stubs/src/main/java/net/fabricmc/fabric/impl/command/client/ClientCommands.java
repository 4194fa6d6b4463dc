// The Fabric API stand-in's own client commands: the dispatcher the mods fill on joining, and typed commands run in it.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    private ClientCommands() {
    }

    public static void register() {
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { });
    }

    // Runs the command when the client knows its first word; false leaves it to the server.
    public static boolean execute(Minecraft client, String command) {
        Source source = new Source(client);
        ParseResults<FabricClientCommandSource> parse = dispatcher.parse(command, source);
        if (parse.getReader().getCursor() == 0) return false;
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getRawMessage().getString()));
            if (e.getContext() != null) source.sendError(Component.literal(e.getContext()));
        } catch (RuntimeException e) {
            source.sendError(Component.literal("The command failed: " + e));
        }
        return true;
    }

    private record Source(Minecraft getClient) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            getClient.gui.getChat().addMessage(message);
        }

        @Override
        public void sendError(Component message) {
            getClient.gui.getChat().addMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }

        @Override
        public LocalPlayer getPlayer() {
            return getClient.player;
        }
    }
}
