// Stand-in for Minecraft's ServerPlayer: only what Mindworks calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    // What the server grants this profile: 4 for the host of a world with cheats allowed.
    public int permissionLevel;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        connection.send(new ClientboundSystemChatPacket(message, actionBar));
    }

    // A spectator is sent to nobody.
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        return !isSpectator() && super.broadcastToPlayer(player);
    }

    // The bed becomes the spawn point unless a mod says no (Fabric's ALLOW_SETTING_SPAWN); by night the player sleeps.
    public void startSleepInBed(BlockPos pos) {
        if (EntitySleepEvents.ALLOW_SETTING_SPAWN.invoker().allowSettingSpawn(this, pos)) {
            setRespawnPosition(level().dimension(), pos, getYRot(), false, true);
        }
        // Only the clock is checked, while the game also allows sleep in a thunderstorm and
        // refuses when monsters are near or the bed is too far or blocked.
        long time = level().getDayTime() % 24000;
        if (time < 12542 || time > 23459) {
            // The game sends this refusal as a translatable message, not as literal English.
            displayClientMessage(Component.literal("You can sleep only at night"), true);
            return;
        }
        startSleeping(pos);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    // The client is told as the game tells it: a respawn into the new dimension, then the place.
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            serverLevel().removePlayerImmediately(this);
            setLevel(level);
            level.addFreshEntity(this);
            connection.send(new ClientboundRespawnPacket(level.dimension(), level.dimensionType()));
        }
        moveTo(x, y, z, yRot, xRot);
        connection.send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced,
            boolean sendMessage) {
        // sendMessage is ignored, while the game, when it is true and the point changes, tells the
        // player that the respawn point was set.
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }
}
