// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: an entity the player no longer sees.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int id) implements Packet<Object> {
}
