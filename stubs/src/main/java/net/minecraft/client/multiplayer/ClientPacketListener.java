// Stand-in for Minecraft's ClientPacketListener: only what Mindworks calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    public final List<String> sentCommands = new ArrayList<>();
    private final RegistryAccess registryAccess;

    public ClientPacketListener(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void sendCommand(String command) {
        sentCommands.add(command);
    }
}
