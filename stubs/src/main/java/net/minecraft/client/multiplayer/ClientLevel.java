// Stand-in for Minecraft's ClientLevel: only what Mindworks calls.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    // The server's level of this dimension, whose chunks the client is sent, and those it was sent.
    private final Level chunks;
    private final LongSet received = new LongOpenHashSet();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, Level chunks) {
        super(dimension, dimensionType, true);
        this.chunks = chunks;
        gameTime = chunks.getGameTime();
        dayTime = chunks.getDayTime();
    }

    // A chunk is sent from the server's level the first time the client looks into it; after that, the server's
    // block updates change it.
    @Override
    protected BlockState unset(BlockPos pos) {
        if (!received.add(new ChunkPos(pos).toLong())) {
            return super.unset(pos);
        }
        chunks.getBlockState(pos);
        copyChunk(chunks, pos);
        return getBlockState(pos);
    }

    // The time goes on between the server's reports of it.
    public void tick() {
        gameTime++;
        dayTime++;
    }

    public void setTimeFromServer(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entities.add(entity);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            entity.remove(reason);
            entities.remove(entity);
        }
    }

    // The level renderer is told of a changed block: drawing does nothing.
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // A seeded sound is played for the client's own player only, through the sound manager.
    @Override
    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
        Minecraft client = Minecraft.getInstance();
        if (player == client.player) {
            client.getSoundManager().play(new SimpleSoundInstance(sound.value(), source, volume, pitch,
                    RandomSource.create(seed), x, y, z));
        }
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
