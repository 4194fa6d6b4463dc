// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity the player now sees, where it stands.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float yRot, float xRot)
        implements Packet<Object> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
    }
}
