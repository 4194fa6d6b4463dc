/*
 * Connects Mixin to the start's MixinLoader. boot records the loader and names this class as
 * Mixin's service through the mixin.service property. It then starts Mixin and MixinExtras,
 * registers the configs read from the mods' descriptors and steps the environment on to its
 * default phase. Mixin builds its own instance of the class, whose methods read the static loader
 * and transformer, and hands over a transformer through offer; from then on transform runs class
 * bytes through it.
 */
package dev.qualeza.mindworks.example.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * The Mixin service of the start, the host's part that Fabric Loader plays in the game: it gives
 * Mixin the class bytes from the class path, takes the transformer Mixin offers, and applies the
 * mixin configs that the mods' fabric.mod.json files name, on the client side (the start runs an
 * integrated server and a client in one process).
 */
public final class StartMixinService implements IMixinService, IClassProvider, IClassBytecodeProvider,
        IClassTracker, ITransformerProvider {
    /**
     * Set by boot before MixinBootstrap.init, because Mixin's calls into this service for classes,
     * bytes and resources all read it.
     */
    private static MixinLoader loader;
    /**
     * Null until Mixin offers a transformer factory; static because Mixin makes the service
     * instance itself while transform is called without one.
     */
    private static IMixinTransformer transformer;
    /**
     * Given to Mixin by getReEntranceLock; the argument is the lock's maximum depth.
     */
    private final ReEntranceLock lock = new ReEntranceLock(1);

    /**
     * The order matters: the loader must be set before configs reads descriptors through it, and
     * the property must be set before MixinBootstrap.init looks up its service.
     */
    static void boot(MixinLoader classLoader) {
        loader = classLoader;
        System.setProperty("mixin.service", StartMixinService.class.getName());
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        for (String config : configs()) {
            Mixins.addConfiguration(config);
        }
        // Agrees with getSideName, so the configs' client-side mixins apply; the start runs both
        // sides in one process.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            // gotoPhase is not public, so it is found and opened by reflection; the environment
            // starts in PREINIT (getInitialPhase) and is stepped through INIT to DEFAULT in that
            // order.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure stops the start, including an exception thrown inside
            // gotoPhase, which reaches here wrapped as an InvocationTargetException.
            throw new IllegalStateException("could not start Mixin", e);
        }
    }

    /**
     * Every mixin config named in a fabric.mod.json on the class path, or, when the start runs the
     * mods as NeoForge does ({@code -Dmindworks.loader=neoforge}), in a META-INF/neoforge.mods.toml.
     */
    static List<String> configs() {
        // Only the exact value neoforge switches the descriptor format; an unset or other value
        // reads fabric.mod.json.
        boolean neoForge = "neoforge".equals(System.getProperty("mindworks.loader"));
        List<String> configs = new ArrayList<>();
        try {
            // getResources yields each copy of the descriptor on the loader's path, so configs
            // from all the mods are collected.
            Enumeration<URL> mods = loader.getResources(neoForge ? "META-INF/neoforge.mods.toml" : "fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (InputStream in = mods.nextElement().openStream()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    if (neoForge) {
                        // Multiline mode anchors ^ at every line start, so only unindented lines
                        // of the form config = "name" match, and each match adds its quoted text.
                        Matcher config = Pattern.compile("(?m)^config\\s*=\\s*\"([^\"]+)\"").matcher(text);
                        while (config.find()) configs.add(config.group(1));
                        // Skips the JSON parsing below, which a TOML file would not pass.
                        continue;
                    }
                    JsonObject mod = JsonParser.parseString(text).getAsJsonObject();
                    if (!mod.has("mixins")) continue;
                    for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                        // An entry is a config name or an object whose config field holds it:
                        // ["a.json", {"config": "b.json"}] adds a.json then b.json. Other fields
                        // of an object are not read, and duplicates across mods are kept.
                        configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read the mods' descriptions", e);
        }
        return configs;
    }

    static byte[] transform(String name, byte[] bytes) {
        // Until offer has stored a transformer the bytes pass through unchanged; the name is given
        // as both the original and the transformed name.
        return transformer == null ? bytes : transformer.transformClassBytes(name, name, bytes);
    }

    @Override public String getName() { return "Mindworks start"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() { }
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }

    @Override
    public void offer(IMixinInternal internal) {
        // Only a transformer factory is used; a second factory would replace the stored
        // transformer.
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
    }

    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return this; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
    }

    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    /**
     * With no containers, configs reach Mixin only through the addConfiguration calls in boot.
     */
    @Override public Collection<IContainerHandle> getMixinContainers() { return Collections.emptyList(); }
    /**
     * Mixin reads the config files through this, so config names resolve against the loader's
     * resources.
     */
    @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }
    @Override public String getSideName() { return MixinEnvironment.Side.CLIENT.name(); }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_22; }
    @Override public ILogger getLogger(String name) { return new Log(name); }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        // Platform agents come from the loader that loaded this service, not from MixinLoader.
        return Class.forName(name, initialize, StartMixinService.class.getClassLoader());
    }

    /**
     * Reader flags 0 make ASM parse the whole class, code and debug information included.
     */
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // Mixin passes internal names with slashes, while loader.bytes takes dotted ones. The
        // bytes are used as bytes returns them whatever runTransformers says, and a null result
        // means the class is not on the path.
        byte[] bytes = loader.bytes(name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    @Override public void registerInvalidClass(String className) { }
    @Override public boolean isClassLoaded(String className) { return loader.loaded(className); }
    @Override public String getClassRestrictions(String className) { return ""; }
    @Override public Collection<ITransformer> getTransformers() { return Collections.emptyList(); }
    @Override public Collection<ITransformer> getDelegatedTransformers() { return Collections.emptyList(); }
    @Override public void addTransformerExclusion(String name) { }

    /** Mixin's log: warnings and errors to standard error, the rest only with -Dmixin.debug. */
    private static final class Log extends LoggerAdapterAbstract {
        Log(String name) {
            super(name);
        }

        @Override public String getType() { return "stderr"; }

        @Override
        public void catching(Level level, Throwable t) {
            // Goes through the same filter, so a caught throwable at INFO or below is hidden
            // unless mixin.debug is set.
            log(level, "caught", t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            // Formats the params into the message and passes on any throwable found among them, so
            // both routes share one filter and one line format.
            FormattedMessage formatted = new FormattedMessage(message, params);
            log(level, formatted.getMessage(), formatted.getThrowable());
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            // Mixin's levels run from FATAL down to TRACE, so a result above zero means INFO,
            // DEBUG or TRACE; Boolean.getBoolean is true only when the mixin.debug property is the
            // string true.
            if (level.compareTo(Level.WARN) > 0 && !Boolean.getBoolean("mixin.debug")) return;
            System.err.println("[" + getId() + "/" + level + "] " + message);
            if (t != null) t.printStackTrace();
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            // Logs at WARN and returns t unchanged, so a caller can write throw
            // logger.throwing(e).
            log(Level.WARN, "throwing", t);
            return t;
        }
    }
}
