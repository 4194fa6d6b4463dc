// Stand-in for Minecraft's ClientboundSetTimePacket: the level's game and day time, sent each second.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime) implements Packet<Object> {
}
