/*
 * Every tenth server tick, lantern flames are placed at spaced points along the route ahead of
 * each Tangle player who stands in a region with a non-empty path and outside its real house.
 * LANTERNS keeps each player's flames keyed by the packed block position of their route point. A
 * flame therefore survives between passes while its point stays wanted, and is discarded once the
 * route no longer reaches it. A player who stops qualifying loses all of their flames, and clear()
 * discards every flame at once.
 */
package dev.qualeza.mindworks.dementia.tangle;

import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Lanterns along the route ahead of players in the Tangle who are outside their real house. */
final class TangleLanterns {
	
	private TangleLanterns() { }
	
	/**
	 * Route indices used are FIRST + SPACING * n for n below AHEAD, so 3, 7, 11, 15 and 19; a
	 * route of 12 points gets only three lanterns.
	 */
	private static final int AHEAD = 5;
	private static final int SPACING = 4;
	private static final int FIRST = 3;
	private static final double HOVER = 1.4D;
	private static final int COLOR = 0xFFD58A;
	private static final float SIZE = 0.5F;
	
	/** Each player's lanterns, by route block. */
	private static final Map<UUID, Map<Long, TangleFlame>> LANTERNS = new HashMap<>();
	
	static void clear() {
		LANTERNS.values().forEach(lanterns -> lanterns.values().forEach(Entity::discard));
		LANTERNS.clear();
	}
	
	static void tick(MinecraftServer server, TangleState state) {
		// Running every 10 ticks keeps route rebuilding and entity churn down; lanterns simply lag
		// the player by up to half a second.
		if (server.getTickCount() % 10 != 0) return;
		ServerLevel tangle = server.getLevel(MindworksDementia.TANGLE);
		Set<UUID> lit = new HashSet<>();
		if (tangle != null) {
			for (ServerPlayer player : tangle.players()) {
				TangleState.Region region = state.regionAt(player.getX());
				if (region == null || TangleQuest.path(region).isEmpty() || Tangle.inRealHouse(region, player.blockPosition())) continue;
				lit.add(player.getUUID());
				light(tangle, player, TangleQuest.route(region, player.position()));
			}
		}
		// Any owner not lit this pass loses every lantern, including every owner when the Tangle
		// level is absent.
		LANTERNS.entrySet().removeIf(entry -> {
			if (lit.contains(entry.getKey())) return false;
			entry.getValue().values().forEach(Entity::discard);
			return true;
		});
	}
	
	private static void light(ServerLevel tangle, ServerPlayer player, List<Vec3> route) {
		Map<Long, TangleFlame> lanterns = LANTERNS.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
		Set<Long> wanted = new HashSet<>();
		for (int n = 0; n < AHEAD; n++) {
			int index = FIRST + SPACING * n;
			if (index >= route.size()) break;
			Vec3 at = route.get(index);
			// Keying by the containing block means two route points in one block share a single
			// lantern.
			long key = BlockPos.containing(at).asLong();
			wanted.add(key);
			if (!lanterns.containsKey(key)) {
				TangleFlame lantern = new TangleFlame(MindworksDementia.TANGLE_FLAME, tangle);
				lantern.set(TangleFlame.LANTERN, COLOR, SIZE);
				lantern.setPos(at.add(0D, HOVER, 0D));
				// The origin is read after setPos, so it includes the hover lift.
				lantern.origin = lantern.position();
				tangle.addFreshEntity(lantern);
				lanterns.put(key, lantern);
			}
		}
		// Dropping unwanted keys after the loop removes lanterns the player has walked past or
		// that a changed route no longer reaches.
		lanterns.entrySet().removeIf(entry -> {
			if (wanted.contains(entry.getKey())) return false;
			entry.getValue().discard();
			return true;
		});
	}
	
}
