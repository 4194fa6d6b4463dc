/*
 * Registers a client-side /mwtest command whose one-word argument picks a test effect from a
 * name-keyed table that client modules fill through register. Running it hands the current client
 * to the chosen effect and reports either success or an unknown name. Suggestions and lookup read
 * the table when the command runs, so effects registered after init still work.
 */
package dev.qualeza.mindworks.client;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * Client-side {@code /mwtest} command that starts the test effects registered by the client modules.
 */
public final class TestTriggers {

    /**
     * TreeMap keeps the names sorted, so suggestions come out in alphabetical order; registering a
     * name twice keeps only the last trigger.
     */
    private static final Map<String, Consumer<Minecraft>> TRIGGERS = new TreeMap<>();

    private TestTriggers() {
    }

    /** Each client module names its own test effect, it goes out as {@code /mwtest <name>}. */
    public static void register(String name, Consumer<Minecraft> trigger) {
        TRIGGERS.put(name, trigger);
    }

    static void init() {
        // Only players with permission level 2 or higher pass the requirement.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("mwtest")
                        .requires(source -> source.getPlayer().hasPermissions(2))
                        .then(ClientCommandManager.argument("effect", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(TRIGGERS.keySet(), builder))
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "effect");
                                    Consumer<Minecraft> trigger = TRIGGERS.get(name);
                                    if (trigger == null) {
                                        ctx.getSource().sendError(Component.literal("Unknown effect: " + name));
                                        // A result of 0 marks the run as failed, while 1 below
                                        // marks success.
                                        return 0;
                                    }
                                    // The effect runs before the feedback is sent, so an exception
                                    // thrown by it means no "Started" message appears.
                                    trigger.accept(ctx.getSource().getClient());
                                    ctx.getSource().sendFeedback(Component.literal("Started " + name));
                                    return 1;
                                }))));
    }
}
