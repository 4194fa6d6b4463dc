// The voice chat mod's stand-in: loads its plugins and starts its voice server beside the game's.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Voicechat implements ModInitializer {
    @Override
    public void onInitialize() {
        for (String entrypoint : FabricLoaderImpl.INSTANCE.entrypoints("voicechat")) {
            VoicechatPlugin plugin;
            try {
                plugin = (VoicechatPlugin) Class.forName(entrypoint).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not create voice chat plugin " + entrypoint, e);
            }
            plugin.initialize(VoiceServer.INSTANCE);
            plugin.registerEvents(VoiceServer.INSTANCE);
        }
        // The voice server comes up on its own beside the game's and is there from the game's next tick.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> server.execute(VoiceServer.INSTANCE::start));
    }
}
