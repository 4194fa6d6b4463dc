// Stand-in for Minecraft's MinecraftServer: only what Mindworks calls, and the start, tick and stop of an
// integrated server with the Fabric API events the game fires there, and a level per dimension the mods ship.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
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

    // A flat overworld; then the mods hear the server start and register their commands.
    public void startServer() {
        // Thin ground whose grass lies at y=63, as an overworld's surface does; air layers hold no blocks.
        List<FlatLevelGeneratorSettings.Layer> layers = List.of(
                new FlatLevelGeneratorSettings.Layer(ResourceLocation.withDefaultNamespace("air"), 123),
                new FlatLevelGeneratorSettings.Layer(ResourceLocation.withDefaultNamespace("stone"), 1),
                new FlatLevelGeneratorSettings.Layer(ResourceLocation.withDefaultNamespace("dirt"), 2),
                new FlatLevelGeneratorSettings.Layer(ResourceLocation.withDefaultNamespace("grass_block"), 1));
        // Only the overworld and the mods' own dimensions are created in this stub; Minecraft also
        // creates the nether and the end.
        createLevel(Level.OVERWORLD, new DimensionType(true, false), new FlatLevelSource(
                new FlatLevelGeneratorSettings(layers, ResourceLocation.withDefaultNamespace("plains"))));
        // The dimension's type is read only as an id, so a type written inline as an object fails
        // here, although Minecraft accepts either form.
        dimensions().forEach((id, json) -> createLevel(ResourceKey.create(Registries.DIMENSION, id), dimensionType(
                ResourceLocation.parse(json.get("type").getAsString())), generator(json.getAsJsonObject("generator"))));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        // Commands are registered after SERVER_STARTING here, with an empty build context. In the
        // game, Fabric fires this callback when Commands is built during data pack loading, which
        // is before the server starts, and the context it passes gives registry lookups.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() { },
                Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    // Every data/<namespace>/dimension/<path>.json the mods ship, by the level's id.
    private static Map<ResourceLocation, JsonObject> dimensions() {
        Map<ResourceLocation, JsonObject> found = new TreeMap<>();
        Pattern dimension = Pattern.compile("data/([^/]+)/dimension/(.+)\\.json");
        try {
            for (URL data : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                List<String> names = new ArrayList<>();
                if (data.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().forEach(entry -> names.add(entry.getName()));
                } else {
                    Path dir = Path.of(data.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.forEach(file -> names.add("data/" + dir.relativize(file).toString().replace('\\', '/')));
                    }
                }
                for (String name : names) {
                    Matcher m = dimension.matcher(name);
                    if (m.matches()) {
                        found.put(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)), json(name));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("could not read the mods' dimensions", e);
        }
        return found;
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static DimensionType dimensionType(ResourceLocation id) {
        try {
            JsonObject type = json("data/" + id.getNamespace() + "/dimension_type/" + id.getPath() + ".json");
            return new DimensionType(type.get("has_skylight").getAsBoolean(), type.get("has_ceiling").getAsBoolean(),
                    type.get("min_y").getAsInt(), type.get("height").getAsInt());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Decoded by the codec registered under the generator's type, as a data pack's dimension is.
    private static ChunkGenerator generator(JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        return BuiltInRegistries.CHUNK_GENERATOR.get(type).codec().parse(JsonOps.INSTANCE, json).getOrThrow();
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
        // Each second the clients are sent their level's time.
        if (tickCount % 20 == 0) {
            for (ServerLevel level : levels.values()) {
                level.players().forEach(player -> player.connection.send(
                        new ClientboundSetTimePacket(level.getGameTime(), level.getDayTime())));
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    // Players leave and are saved, then the levels' saved data.
    public void stopServer() {
        List.copyOf(playerList.getPlayers()).forEach(playerList::remove);
        // Only each level's saved data is written here; no chunks are saved, unlike Minecraft,
        // which saves every level's chunks when it stops.
        levels.values().forEach(level -> level.getDataStorage().save());
    }
}
