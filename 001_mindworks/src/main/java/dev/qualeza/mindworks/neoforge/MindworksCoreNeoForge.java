/*
 * Starts the mod under NeoForge: the loader hands the mod event bus to the constructor, which adds
 * a RegisterEvent listener that runs the common initialiser and, on a physical client, the client
 * one.
 */
package dev.qualeza.mindworks.neoforge;

import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.client.MindworksCoreClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod("mindworks")
public final class MindworksCoreNeoForge {

    /**
     * NeoForge posts RegisterEvent once per registry, so without this flag both initialisers would
     * rerun for each registry.
     */
    private boolean initialized;

    public MindworksCoreNeoForge(IEventBus modBus) {
        // Common and client initialisation run once, on the first RegisterEvent.
        modBus.addListener(RegisterEvent.class, event -> {
            if (initialized) return;
            initialized = true;
            new MindworksCore().onInitialize();
            // A dedicated server skips this branch and never builds the client initialiser.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                new MindworksCoreClient().onInitializeClient();
            }
        });
    }
}
