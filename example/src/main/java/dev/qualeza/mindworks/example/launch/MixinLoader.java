package dev.qualeza.mindworks.example.launch;

import java.io.IOException;
import java.io.InputStream;

/**
 * The start's class loader, in the place of Fabric Loader's: every class of the game stand-in, the
 * mods and the start's own game side is read from the class path and handed through the Mixin
 * transformer before it is defined. Libraries are left to the parent. Works as the JVM's system
 * class loader ({@code -Djava.system.class.loader}) or made by {@link dev.qualeza.mindworks.example.Start}.
 */
public final class MixinLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.", "com.llamalad7.", "com.google.", "org.slf4j.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.", "io.netty.",
            "it.unimi.", "org.joml.", "org.lwjgl.", "org.jetbrains.", "org.intellij.", "net.jodah.",
            "net.neoforged.bus.", "dev.qualeza.mindworks.example.launch."};

    private boolean booting;

    public MixinLoader(ClassLoader parent) {
        super(parent);
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The class file's bytes as the class path holds them, or null. */
    byte[] bytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] b;
                try {
                    b = bytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (b == null) return super.loadClass(name, resolve);
                if (!booting) {
                    booting = true;
                    StartMixinService.boot(this);
                }
                b = StartMixinService.transform(name, b);
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Whether the class was already defined here. */
    boolean loaded(String name) {
        return findLoadedClass(name) != null;
    }
}
