package dev.qualeza.mindworks.dementia.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Lets one entity tracker re-check at once whether a player should see its entity.
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface EntityTrackerInvoker {
	/**
	 * The string must match the tracker's method name exactly, or the mixin fails to apply.
	 */
	@Invoker("updatePlayer")
	void mindworks$updateTrackedStatus(ServerPlayer player);
}
