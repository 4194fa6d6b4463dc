// Stand-in for Brigadier's ParseResults: only what Mindworks calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public record ParseResults<S>(CommandContext<S> getContext, StringReader getReader,
        Map<CommandNode<S>, CommandSyntaxException> getExceptions) {
}
