package dev.qualeza.mindworks.dementia.neoforge;

import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.MindworksDementiaClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.registries.RegisterEvent;

// NeoForge entry point: hands off to the shared common initialiser (and the client one on the
// client) on the first RegisterEvent.
@Mod("mindworks_dementia")
public final class MindworksDementiaNeoForge {
	// RegisterEvent fires once per registry; only the first one initialises
	private boolean initialized;

	/**
	 * NeoForge passes the mod event bus into this constructor.
	 */
	public MindworksDementiaNeoForge(IEventBus modBus) {
		modBus.addListener(RegisterEvent.class, event -> {
			if (initialized) {
				return;
			}
			// Set before the initialisers run, so a later RegisterEvent cannot start them a second
			// time.
			initialized = true;
			new MindworksDementia().onInitialize();
			// Only the physical client runs the client initialiser; a dedicated server skips it.
			if (FMLEnvironment.dist == Dist.CLIENT) {
				new MindworksDementiaClient().onInitializeClient();
			}
		});
	}
}
