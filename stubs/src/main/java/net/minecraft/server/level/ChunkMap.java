// Stand-in for Minecraft's ChunkMap: only what Mindworks calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public class TrackedEntity {
        final Entity entity;
        public final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        // A player who starts to see the entity is sent it, then where it stands each tick, and told when it is gone.
        public void updatePlayer(ServerPlayer player) {
            if (player != entity && entity.broadcastToPlayer(player)) {
                player.connection.send(seenBy.add(player) ? new ClientboundAddEntityPacket(entity)
                        : new ClientboundTeleportEntityPacket(entity));
            } else if (seenBy.remove(player)) {
                player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
            }
        }
    }
}
