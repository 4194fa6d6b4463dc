package dev.qualeza.mindworks.dementia.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes the ChunkMap's tracked-entity map, keyed by entity id.
@Mixin(ChunkMap.class)
public interface ServerChunkLoadingManagerAccessor {
	/**
	 * The value type is left as Object, so callers must cast each tracker themselves.
	 */
	@Accessor("entityMap")
	Int2ObjectMap<Object> mindworks$entityTrackers();
}
