// Stand-in for Minecraft's ClientboundTeleportEntityPacket: where a seen entity stands now.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundTeleportEntityPacket(int id, double x, double y, double z, float yRot, float xRot)
        implements Packet<Object> {
    public ClientboundTeleportEntityPacket(Entity entity) {
        this(entity.getId(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
    }
}
