// Stand-in for Minecraft's ClientPacketListener: only what Mindworks calls, and the client's end of the integrated
// server's connection (the local player's login, the server's packets, commands sent to the server).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.command.client.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    // The server's side of this connection.
    private final ServerPlayer host;

    /**
     * Holds the server's player directly, where Minecraft's listener wraps a network connection;
     * login and respawn read their state from it.
     */
    public ClientPacketListener(ServerPlayer host) {
        this.host = host;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public RegistryAccess registryAccess() {
        return host.registryAccess();
    }

    public void sendCommand(String command) {
        // Runs the command at once on the integrated server as the host player, while Minecraft
        // sends it in a packet.
        host.server.getCommands().performPrefixedCommand(
                new CommandSourceStack(host, host.position(), host.permissionLevel, host.server), command);
    }

    // A packet from the server, handled as it arrives.
    public void handle(Packet<?> packet) {
        switch (packet) {
            case ClientboundSystemChatPacket chat -> handleSystemChat(chat);
            case ClientboundRespawnPacket respawn -> handleRespawn(respawn);
            case ClientboundPlayerPositionPacket moved -> handleMovePlayer(moved);
            case ClientboundBlockUpdatePacket block -> handleBlockUpdate(block);
            case ClientboundSetTimePacket time -> handleSetTime(time);
            // Each update replaces the whole entry, while Minecraft applies only the actions the
            // packet lists.
            case ClientboundPlayerInfoUpdatePacket info -> playerInfoMap.put(info.profile().getId(), new PlayerInfo(info.profile()));
            case ClientboundPlayerInfoRemovePacket info -> playerInfoMap.remove(info.profileId());
            case ClientboundAddEntityPacket added -> handleAddEntity(added);
            case ClientboundTeleportEntityPacket moved -> handleTeleportEntity(moved);
            case ClientboundRemoveEntitiesPacket removed -> handleRemoveEntities(removed);
            default -> {
            }
        }
    }

    // The server placed the player: the client's level and local player where it stands, then the mods hear the
    // join and register their client commands.
    public void handleLogin() {
        Minecraft client = Minecraft.getInstance();
        client.singleplayerServer = host.server;
        handleRespawn(new ClientboundRespawnPacket(host.level().dimension(), host.level().dimensionType()));
        client.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, new PacketSender() { }, client);
        ClientCommands.register();
    }

    // A new level of the server's dimension, with a new local player where the server holds it.
    public void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft client = Minecraft.getInstance();
        // A new level is built on every respawn, unlike Minecraft, which keeps the level when the
        // dimension is unchanged; the player is placed where the server's player stands.
        client.level = new ClientLevel(packet.dimension(), packet.dimensionType(), host.server.getLevel(packet.dimension()));
        LocalPlayer player = new LocalPlayer(client.level, host.getGameProfile(), this);
        player.moveTo(host.getX(), host.getY(), host.getZ(), host.getYRot(), host.getXRot());
        player.gameMode = host.gameMode.getGameModeForPlayer();
        player.permissionLevel = host.permissionLevel;
        client.player = player;
        client.level.addEntity(player);
    }

    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        if (Minecraft.getInstance().player != null) {
            // Coordinates are taken as absolute and the teleport is not acknowledged, unlike
            // Minecraft.
            Minecraft.getInstance().player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        }
    }

    // A block the server changed is set in the client's level as the server has it.
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            level.setBlock(packet.getPos(), packet.getBlockState(), 19);
        }
    }

    public void handleSetTime(ClientboundSetTimePacket packet) {
        Minecraft.getInstance().level.setTimeFromServer(packet.gameTime(), packet.dayTime());
    }

    // Another player the server lets this one see: a remote player of the same id, where the server holds it.
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        // Only players listed in playerInfoMap are added, while Minecraft creates whatever entity
        // type the packet names.
        PlayerInfo info = getPlayerInfo(packet.uuid());
        if (info != null) {
            RemotePlayer player = new RemotePlayer(Minecraft.getInstance().level, info.getProfile());
            player.setId(packet.id());
            player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
            Minecraft.getInstance().level.addEntity(player);
        }
    }

    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = Minecraft.getInstance().level.getEntity(packet.id());
        if (entity != null) {
            // Moves the entity at once, while Minecraft interpolates other entities toward the new
            // place.
            entity.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        }
    }

    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        Minecraft.getInstance().level.removeEntity(packet.id(), Entity.RemovalReason.DISCARDED);
    }

    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        Gui gui = Minecraft.getInstance().gui;
        if (packet.overlay()) {
            gui.setOverlayMessage(packet.content(), false);
        } else {
            gui.getChat().addMessage(packet.content());
        }
    }

    // The server's content of the open container fills its slots.
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = Minecraft.getInstance().player.containerMenu;
        if (menu.containerId == packet.getContainerId()) {
            // Slots are filled one by one by index, while Minecraft also sets the carried item and
            // the state id.
            for (int i = 0; i < packet.getItems().size(); i++) {
                menu.slots.get(i).set(packet.getItems().get(i));
            }
        }
    }
}
