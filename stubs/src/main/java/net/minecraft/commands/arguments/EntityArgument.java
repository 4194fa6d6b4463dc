// Stand-in for Minecraft's EntityArgument: only what Mindworks calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final DynamicCommandExceptionType BAD_SELECTOR = new DynamicCommandExceptionType(
            s -> Component.literal("Selector " + s + " cannot pick exactly one player"));

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        // Minecraft parses full selectors such as @r or @a[limit=1], but here any text starting
        // with @ other than @s and @p is refused, and all other text is read as a player name.
        if (text.startsWith("@") && !text.equals("@s") && !text.equals("@p")) {
            reader.setCursor(start);
            throw BAD_SELECTOR.createWithContext(reader, text);
        }
        return new EntitySelector(text);
    }
}
