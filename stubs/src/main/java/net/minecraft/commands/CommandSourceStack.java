// Stand-in for Minecraft's CommandSourceStack: only what Mindworks calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("Only a player can run this command"));
    private final Entity entity;
    private final Vec3 position;
    private final int permissionLevel;
    private final MinecraftServer server;

    public CommandSourceStack(Entity entity, Vec3 position, int permissionLevel, MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    public Vec3 getPosition() {
        return position;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw NOT_PLAYER.create();
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * The broadcast flag is ignored and only a player source gets the message, unlike Minecraft,
     * which also tells operators when the flag is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(message.get(), false);
        }
    }

    public void sendFailure(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.empty().append(message).withStyle(ChatFormatting.RED), false);
        }
    }
}
