// Stand-in for Minecraft's PlayerList: only what Mindworks calls, and players joining and leaving with their
// data kept in the world folder (playerdata/<uuid>.json: place, game mode, advancements, attachments).
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.attachment.AttachmentPersistence;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        players.add(player);
        // Every client lists the new player, and the new player's client lists everyone.
        for (ServerPlayer other : players) {
            other.connection.send(new ClientboundPlayerInfoUpdatePacket(player.getGameProfile()));
            if (other != player) {
                player.connection.send(new ClientboundPlayerInfoUpdatePacket(other.getGameProfile()));
            }
        }
        player.serverLevel().addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() { }, server);
    }

    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        save(player);
        player.serverLevel().removePlayerImmediately(player);
        players.remove(player);
        players.forEach(other -> other.connection.send(new ClientboundPlayerInfoRemovePacket(player.getUUID())));
    }

    private Path file(ServerPlayer player) {
        // Player data is JSON in this stub, while the game keeps it as compressed NBT in
        // playerdata/<uuid>.dat.
        return server.getWorldPath(new LevelResource("playerdata")).resolve(player.getUUID() + ".json");
    }

    private void load(ServerPlayer player) {
        Path file = file(player);
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(json.get("dimension").getAsString())));
            JsonArray pos = json.getAsJsonArray("pos");
            if (level != null) {
                player.setLevel(level);
                player.moveTo(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble(),
                        json.get("yRot").getAsFloat(), json.get("xRot").getAsFloat());
            }
            player.setGameMode(GameType.byName(json.get("gameMode").getAsString(), GameType.SURVIVAL));
            player.getAdvancements().load(json.getAsJsonObject("advancements"));
            AttachmentPersistence.read(player, json.getAsJsonObject("attachments"));
        } catch (IOException e) {
            // A read failure is thrown to the caller, while the game logs it and lets the player
            // join with default data.
            throw new UncheckedIOException(e);
        }
    }

    private void save(ServerPlayer player) {
        JsonObject json = new JsonObject();
        json.addProperty("dimension", player.level().dimension().location().toString());
        JsonArray pos = new JsonArray();
        pos.add(player.getX());
        pos.add(player.getY());
        pos.add(player.getZ());
        json.add("pos", pos);
        json.addProperty("yRot", player.getYRot());
        json.addProperty("xRot", player.getXRot());
        json.addProperty("gameMode", player.gameMode.getGameModeForPlayer().getSerializedName());
        // Advancements go into this same file and stats are not saved, while the game writes them
        // to their own advancements and stats files.
        json.add("advancements", player.getAdvancements().save());
        json.add("attachments", AttachmentPersistence.write(player));
        try {
            Files.createDirectories(file(player).getParent());
            Files.writeString(file(player), json.toString());
        } catch (IOException e) {
            // A write failure is thrown, while the game logs it and carries on.
            throw new UncheckedIOException(e);
        }
    }
}
