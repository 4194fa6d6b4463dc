// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: a player left, no longer listed.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(UUID profileId) implements Packet<Object> {
}
