package dev.qualeza.mindworks.example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import dev.qualeza.mindworks.example.launch.MixinLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.impl.command.client.ClientCommands;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The start: a mod has no main, so this does the host's part. It calls the mods' entrypoints as
 * Fabric Loader does, opens the title screen and goes on to the world as a player does, where an
 * integrated server on the stand-in starts with one local player who hosts the world with cheats
 * allowed; it ticks server and client 20 times a second and takes typed lines: a line starting with
 * {@code /} is a chat command (the client's when it knows it, else the server's), {@code press
 * <label>} presses a button of the open screen, {@code key <name>} a key mapping, {@code quit} (or
 * the end of input) stops the server, which saves, and ends the process. What reaches the client's
 * chat and action bar is printed with translations resolved, and each screen as it opens, with its
 * buttons.
 *
 * <p>Arguments: the player's name ({@code Player} by default), and a second player's, who joins too and
 * types {@code as <name> /<command>}; {@code --neoforge} starts the mods as NeoForge does instead. The world and config folders lie
 * under the folder it runs in.
 */
public final class Start {
    private static boolean booted;

    private final Path folder;
    private final String name;
    private final Minecraft client;
    private MinecraftServer server;
    private ServerPlayer player;
    private final Consumer<String> out;
    private int chatShown;
    private Component overlayShown;
    private Screen screenShown;
    private final Map<String, ServerPlayer> others = new HashMap<>();
    private String second;

    public static void main(String[] args) throws Exception {
        // The game's classes must come through the start's class loader, so the mods' mixins apply.
        if (!(Start.class.getClassLoader() instanceof MixinLoader)) {
            if (List.of(args).contains("--neoforge")) System.setProperty("mindworks.loader", "neoforge");
            ClassLoader loader = new MixinLoader(Start.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Class.forName(Start.class.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        // Input is read from the first moment, so lines typed while the game loads wait for its first tick.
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
        List<String> names = List.of(args).stream().filter(arg -> !arg.equals("--neoforge")).toList();
        Start start = new Start(Path.of("").toAbsolutePath(), names.isEmpty() ? "Player" : names.get(0), System.out::println);
        if (names.size() > 1) start.join(names.get(1));
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !start.type(line)) {
                start.quit();
                // As the game does once its client has stopped: threads the mods left running end with it.
                System.exit(0);
            }
            start.tick();
        }
    }

    /** Boots the mods once, opens the title screen and goes on to the world in {@code folder}/world. */
    public Start(Path folder, String name, Consumer<String> out) {
        this.folder = folder;
        this.name = name;
        this.out = out;
        System.setProperty("mindworks.gameDir", folder.toString());
        if (Minecraft.getInstance() != null) Minecraft.getInstance().disconnect();
        client = new Minecraft(folder.toFile());
        boot();
        client.setScreen(new TitleScreen());
        // The title screen is up for a tick, in no world: what the mods kept of an earlier world is let go.
        client.tick();
        type("press Singleplayer");
    }

    /** The world list holds this start's one world: the player plays it and the server starts. */
    private void play() {
        server = new MinecraftServer(folder.resolve("world"));
        server.startServer();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.permissionLevel = 4;
        ClientPacketListener connection = new ClientPacketListener(player);
        player.connection.receiver = connection::handle;
        PayloadTransport.connect(player);
        server.getPlayerList().placeNewPlayer(player);
        connection.handleLogin();
        if (second != null) join(second);
    }

    /**
     * Boots the mods once per process: as Fabric Loader does, every {@code main} entrypoint, then every
     * {@code client} one, a mod after the mods it depends on; or as NeoForge does when
     * {@code mindworks.loader} is {@code neoforge}.
     */
    static synchronized void boot() {
        if (booted) return;
        booted = true;
        if ("neoforge".equals(System.getProperty("mindworks.loader"))) {
            bootNeoForge();
            return;
        }
        for (String entrypoint : FabricLoaderImpl.INSTANCE.entrypoints("main")) {
            ((ModInitializer) create(entrypoint)).onInitialize();
        }
        for (String entrypoint : FabricLoaderImpl.INSTANCE.entrypoints("client")) {
            ((ClientModInitializer) create(entrypoint)).onInitializeClient();
        }
    }

    /**
     * Starts the mods as NeoForge does: each mod's {@code @Mod} class, found by its annotation among
     * the mod's own classes, is built with a mod event bus of its own, a mod after those it depends
     * on; then RegisterEvent is posted on every bus once per registry. The dist is the client.
     */
    private static void bootNeoForge() {
        Map<String, Set<String>> depends = new LinkedHashMap<>();
        Map<String, URL> files = new HashMap<>();
        try {
            for (URL toml : Collections.list(Start.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                Matcher ids = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"")
                        .matcher(new String(read(toml.openStream()), StandardCharsets.UTF_8));
                ids.find();
                String id = ids.group(1);
                files.put(id, toml);
                depends.put(id, new HashSet<>());
                while (ids.find()) depends.get(id).add(ids.group(1));
            }
            List<String> order = new ArrayList<>();
            while (order.size() < files.size()) {
                for (String id : depends.keySet()) {
                    if (!order.contains(id) && depends.get(id).stream().filter(files::containsKey).allMatch(order::contains)) {
                        order.add(id);
                    }
                }
            }
            List<IEventBus> buses = new ArrayList<>();
            for (String id : order) {
                IEventBus bus = BusBuilder.builder().build();
                modClass(files.get(id), id).getConstructor(IEventBus.class).newInstance(bus);
                buses.add(bus);
            }
            for (var registry : List.of(Registries.BLOCK, Registries.ITEM, Registries.ENTITY_TYPE, Registries.SOUND_EVENT)) {
                buses.forEach(bus -> bus.post(new RegisterEvent(registry)));
            }
        } catch (IOException | ReflectiveOperationException | URISyntaxException e) {
            throw new IllegalStateException("could not start the mods as NeoForge does", e);
        }
    }

    /** The class of the mod's file whose {@code @Mod} annotation names the mod. */
    private static Class<?> modClass(URL toml, String id) throws IOException, URISyntaxException, ClassNotFoundException {
        List<byte[]> classes = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) classes.add(read(jar.getInputStream(entry)));
                }
            }
        } else {
            try (var walk = Files.walk(Path.of(toml.toURI()).getParent().getParent())) {
                for (Path file : walk.filter(p -> p.toString().endsWith(".class")).toList()) classes.add(Files.readAllBytes(file));
            }
        }
        for (byte[] bytes : classes) {
            String[] found = new String[1];
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lnet/neoforged/fml/common/Mod;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if (id.equals(value)) found[0] = new ClassReader(bytes).getClassName().replace('/', '.');
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            if (found[0] != null) return Class.forName(found[0]);
        }
        throw new ClassNotFoundException("no @Mod(\"" + id + "\") in " + toml);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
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

    /** A second player joins the world (once it is played); what they are told is printed after their name. */
    public ServerPlayer join(String other) {
        if (server == null) {
            second = other;
            return null;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + other).getBytes(StandardCharsets.UTF_8));
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), new GameProfile(id, other));
        joined.permissionLevel = 4;
        joined.connection.receiver = packet -> {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                out.accept("[" + other + "] " + (chat.overlay() ? "[action bar] " : "") + chat.content().getString());
            }
        };
        server.getPlayerList().placeNewPlayer(joined);
        others.put(other, joined);
        return joined;
    }

    /** One game tick, a twentieth of a second: the server's, then the client's; a key typed for it is let go after. */
    public void tick() {
        if (server != null) server.tickServer();
        client.tick();
        InputConstants.HELD.clear();
        KeyMapping.ALL.values().forEach(key -> key.setDown(false));
        shown();
    }

    /** Handles one typed line; false when the start should stop. */
    public boolean type(String line) {
        line = line.strip();
        if (line.equals("quit")) return false;
        if (line.startsWith("/")) {
            if (client.getConnection() == null) out.accept("Not in a world.");
            else if (!ClientCommands.execute(client, line.substring(1))) client.getConnection().sendCommand(line.substring(1));
        } else if (line.startsWith("as ") && others.containsKey(line.split(" ")[1])) {
            ServerPlayer other = others.get(line.split(" ")[1]);
            server.getCommands().performPrefixedCommand(new CommandSourceStack(other, other.position(),
                    other.permissionLevel, server), line.substring(line.indexOf('/') + 1));
        } else if (line.startsWith("press ")) {
            press(line.substring(6));
        } else if (line.startsWith("key ")) {
            key(line.substring(4));
        } else if (!line.isEmpty()) {
            out.accept("Type a /command, press <button>, key <mapping>, or quit.");
        }
        shown();
        return true;
    }

    /** Clicks the button with that text on the open screen, as the player's mouse does. */
    private void press(String label) {
        for (AbstractWidget widget : client.screen == null ? List.<AbstractWidget>of() : List.copyOf(client.screen.children())) {
            if (widget instanceof Button && widget.getMessage().getString().equals(label)) {
                if (!widget.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0)) {
                    out.accept(label + " cannot be pressed now.");
                }
                return;
            }
        }
        out.accept("No button " + label + " here.");
    }

    /**
     * Presses a key mapping's key and holds it down for the next tick: the open screen takes it, else the mapping
     * is down and counts a click.
     */
    private void key(String name) {
        KeyMapping key = KeyMapping.ALL.get(name);
        if (key == null) {
            out.accept("No key " + name + ".");
            return;
        }
        InputConstants.HELD.add(key.getDefaultKey().getValue());
        if (client.screen != null) client.screen.keyPressed(key.getDefaultKey().getValue(), 0, 0);
        else {
            key.setDown(true);
            key.click();
        }
    }

    /** The world list plays the world; new chat and action-bar lines and a newly opened screen are printed. */
    private void shown() {
        if (client.screen instanceof SelectWorldScreen) play();
        List<Component> chat = client.gui.getChat().messages;
        while (chatShown < chat.size()) out.accept(chat.get(chatShown++).getString());
        if (client.gui.overlayMessage != overlayShown && (overlayShown = client.gui.overlayMessage) != null) {
            out.accept("[action bar] " + overlayShown.getString());
        }
        if (client.screen != screenShown && (screenShown = client.screen) != null) {
            StringBuilder line = new StringBuilder(screenShown.getTitle().getString() + ":");
            for (AbstractWidget widget : screenShown.children()) {
                if (widget instanceof Button) line.append(" [").append(widget.getMessage().getString()).append(widget.active ? "]" : " (inactive)]");
            }
            out.accept(line.toString());
        }
    }

    /** Leaves the world, which stops the server, and it saves the world. */
    public void quit() {
        client.disconnect();
        if (server != null) PayloadTransport.disconnect(player);
    }
}
