/*
 * A use-entity hook lets a visitor in the Tangle find the Lost player of the region they stand in,
 * by using that player once the region is remembered. Finding shows a message to each of the two,
 * plays a chime at each, and hands both to TangleCopies.reveal. FOUND holds visitor UUIDs in
 * memory, so found() and together() return false again after clear(), forget() or a restart.
 */
package dev.qualeza.mindworks.dementia.tangle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;

/**
 * Found together: a visitor in the Tangle who uses the Lost player inside the region they stand in
 * finds them, once the region is remembered. Found is kept in memory only.
 */
public final class TangleTogether {
	
	private TangleTogether() { }
	
	/** How close counts as together. */
	public static final double TOGETHER = 12D;
	
	private static final Set<UUID> FOUND = new HashSet<>();
	
	public static void init() {
		var early = ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_together");
		// Ordering this named phase before the default phase makes the hook run ahead of
		// default-phase listeners.
		UseEntityCallback.EVENT.addPhaseOrdering(early, Event.DEFAULT_PHASE);
		UseEntityCallback.EVENT.register(early, (player, world, hand, entity, hit) -> {
			if (world.isClientSide || !(player instanceof ServerPlayer visitor) || !(entity instanceof ServerPlayer touched) || !Tangle.inTangle(world)) return InteractionResult.PASS;
			TangleState.Region region = TangleState.of(visitor.server).regionAt(visitor.getX());
			// The touched player must be exactly the one lostInside reports for this region, and
			// using oneself or finding twice passes through.
			if (region == null || Tangle.lostInside(visitor.server, region) != touched || touched == visitor || FOUND.contains(visitor.getUUID())) return InteractionResult.PASS;
			if (!TangleQuest.remembered(region)) return InteractionResult.PASS;
			find(visitor, touched);
			// Returning SUCCESS, unlike PASS, ends the event before later listeners see it.
			return InteractionResult.SUCCESS;
		});
	}
	
	static void find(ServerPlayer visitor, ServerPlayer touched) {
		// Set.add returns false for a visitor already present, so a repeat call shows and plays
		// nothing.
		if (!FOUND.add(visitor.getUUID())) return;
		visitor.displayClientMessage(Component.translatable("mindworks_dementia.tangle.found.visitor", touched.getDisplayName()), true);
		touched.displayClientMessage(Component.translatable("mindworks_dementia.tangle.found.lost"), true);
		for (ServerPlayer p : List.of(visitor, touched)) {
			p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 0.7F);
		}
		TangleCopies.reveal(visitor, touched);
	}
	
	public static boolean found(ServerPlayer visitor) {
		return FOUND.contains(visitor.getUUID());
	}
	
	/** Whether the visitor has found the Lost and stands within TOGETHER of them. */
	public static boolean together(ServerPlayer visitor, ServerPlayer lost) {
		return found(visitor) && visitor.distanceTo(lost) <= TOGETHER;
	}
	
	public static void forget(UUID player) {
		FOUND.remove(player);
	}
	
	public static void clear() {
		FOUND.clear();
	}
	
}
