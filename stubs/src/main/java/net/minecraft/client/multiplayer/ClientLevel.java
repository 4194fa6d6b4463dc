// Stand-in for Minecraft's ClientLevel: only what Mindworks calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
    }

    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entities.add(entity);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        entities.removeIf(e -> e.getId() == id);
    }

    // The level renderer is told of a changed block, and a sound is heard: drawing and sound do nothing.
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    private float daylight(float partialTick) {
        return Math.clamp((float) Math.cos(getTimeOfDay(partialTick) * 2.0 * Math.PI) * 2.0F + 0.5F, 0.0F, 1.0F);
    }

    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        float light = daylight(partialTick);
        return new Vec3(0.47 * light, 0.65 * light, light);
    }

    public float getStarBrightness(float partialTick) {
        float dark = 1.0F - daylight(partialTick);
        return dark * dark * 0.5F;
    }
}
