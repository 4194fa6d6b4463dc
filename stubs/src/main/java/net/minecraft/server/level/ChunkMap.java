// Stand-in for Minecraft's ChunkMap: only what Mindworks calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public class TrackedEntity {
        final Entity entity;
        public final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        public void updatePlayer(ServerPlayer player) {
            if (player != entity && entity.broadcastToPlayer(player)) {
                seenBy.add(player);
            } else {
                seenBy.remove(player);
            }
        }
    }
}
