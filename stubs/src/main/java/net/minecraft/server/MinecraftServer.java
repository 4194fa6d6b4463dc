// Stand-in for Minecraft's MinecraftServer: only what Mindworks calls, and the start, tick and stop of an
// integrated server with the Fabric API events the game fires there.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Path worldFolder;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    // A superflat overworld; then the mods hear the server start and register their commands.
    public void startServer() {
        List<FlatLevelGeneratorSettings.Layer> layers = List.of(
                new FlatLevelGeneratorSettings.Layer(ResourceLocation.withDefaultNamespace("stone"), 1),
                new FlatLevelGeneratorSettings.Layer(ResourceLocation.withDefaultNamespace("dirt"), 2),
                new FlatLevelGeneratorSettings.Layer(ResourceLocation.withDefaultNamespace("grass_block"), 1));
        createLevel(Level.OVERWORLD, new DimensionType(true, false), new FlatLevelSource(
                new FlatLevelGeneratorSettings(layers, ResourceLocation.withDefaultNamespace("plains"))));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() { },
                Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public ServerLevel createLevel(ResourceKey<Level> key, DimensionType type, ChunkGenerator generator) {
        ServerLevel level = new ServerLevel(this, key, type, generator);
        levels.put(key, level);
        return level;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id());
    }

    public int getTickCount() {
        return tickCount;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tickServer() {
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        PayloadTransport.drainServer(this);
        levels.values().forEach(ServerLevel::tick);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    // Players leave and are saved, then the levels' saved data.
    public void stopServer() {
        List.copyOf(playerList.getPlayers()).forEach(playerList::remove);
        levels.values().forEach(level -> level.getDataStorage().save());
    }
}
