// Stand-in for Minecraft's EntitySelector: only what Mindworks calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Comparator;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private static final SimpleCommandExceptionType NO_PLAYER =
            new SimpleCommandExceptionType(Component.literal("No matching player was found"));
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (text.equals("@s")) {
            return source.getPlayerOrException();
        }
        return source.getServer().getPlayerList().getPlayers().stream()
                .filter(p -> text.equals("@p") || p.getGameProfile().getName().equalsIgnoreCase(text))
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                .orElseThrow(NO_PLAYER::create);
    }
}
