package dev.qualeza.mindworks.example;

import com.mojang.authlib.GameProfile;

import dev.qualeza.mindworks.example.launch.MixinLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The start: a mod has no main, so this does the host's part. It calls the mods' entrypoints as
 * Fabric Loader does, starts an integrated server on the stand-in with one local player who hosts
 * the world with cheats allowed, ticks it 20 times a second and takes typed lines: a line starting
 * with {@code /} is a chat command run as the player, {@code quit} (or the end of input) stops the
 * server, which saves. What the player is told is printed with translations resolved.
 *
 * <p>Arguments: the player's name ({@code Player} by default). The world and config folders lie
 * under the folder it runs in.
 */
public final class Start {
    private static boolean booted;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Consumer<String> out;

    public static void main(String[] args) throws Exception {
        // The game's classes must come through the start's class loader, so the mods' mixins apply.
        if (!(Start.class.getClassLoader() instanceof MixinLoader)) {
            ClassLoader loader = new MixinLoader(Start.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Class.forName(Start.class.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        Start start = new Start(Path.of("").toAbsolutePath(), args.length > 0 ? args[0] : "Player", System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("quit");
        }, "input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !start.type(line)) {
                start.quit();
                return;
            }
            start.tick();
        }
    }

    /** Boots the mods once, starts the server in {@code folder}/world and joins the local player. */
    public Start(Path folder, String name, Consumer<String> out) {
        this.out = out;
        System.setProperty("mindworks.gameDir", folder.toString());
        boot();
        server = new MinecraftServer(folder.resolve("world"));
        server.startServer();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.permissionLevel = 4;
        player.connection.receiver = this::told;
        server.getPlayerList().placeNewPlayer(player);
    }

    /** Calls every {@code main} entrypoint once per process, a mod after the mods it depends on. */
    static synchronized void boot() {
        if (booted) return;
        booted = true;
        for (String entrypoint : FabricLoaderImpl.INSTANCE.entrypoints("main")) {
            ((ModInitializer) create(entrypoint)).onInitialize();
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not create entrypoint " + className, e);
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** One game tick, a twentieth of a second. */
    public void tick() {
        server.tickServer();
    }

    /** Handles one typed line; false when the start should stop. */
    public boolean type(String line) {
        line = line.strip();
        if (line.equals("quit")) return false;
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(
                    new CommandSourceStack(player, player.position(), player.permissionLevel, server), line.substring(1));
        } else if (!line.isEmpty()) {
            out.accept("Type a /command, or quit.");
        }
        return true;
    }

    /** Stops the server, which saves the world. */
    public void quit() {
        server.stopServer();
    }

    private void told(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket chat) {
            out.accept((chat.overlay() ? "[action bar] " : "") + chat.content().getString());
        }
    }
}
