package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.net.RecognitionPayload;
import dev.qualeza.mindworks.state.MindStates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Bookkeeping for recognition hints. A {@link RecognitionPayload} from the
 * client says whether one player now recognises another; this system
 * remembers it for {@link #recognises(UUID, UUID)} and, on a change, may
 * tell the other player.
 */
public final class Recognitions {
	/** Per player: the set of others they currently recognise. */
	private static final Map<UUID, Set<UUID>> RECOGNISED = new HashMap<>();

	/** Tick of the last not-recognised hint, per player, per friend. */
	private static final Map<UUID, Map<UUID, Integer>> LAST_HINT = new HashMap<>();
	/** Per player: friends sent a not-recognised hint that no recognised hint has followed yet. */
	private static final Map<UUID, Set<UUID>> PENDING_HINT = new HashMap<>();
	/** At most one not-recognised hint per friend per minute. */
	private static final int HINT_MIN_TICKS = 1200;

	private Recognitions() {}

	public static void init() {
		ServerPlayNetworking.registerGlobalReceiver(RecognitionPayload.ID, (payload, ctx) -> {
			ServerPlayer player = ctx.player();
			// changed is false for a repeat, so a repeated message never sends a second hint.
			Set<UUID> known = RECOGNISED.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
			boolean changed = payload.recognised()
					? known.add(payload.friend())
					: known.remove(payload.friend());
			if (changed) hint(player, payload.friend(), payload.recognised());
		});
		// Only the leaving player's own entries go; other players' sets can still name them.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			RECOGNISED.remove(handler.player.getUUID());
			LAST_HINT.remove(handler.player.getUUID());
			PENDING_HINT.remove(handler.player.getUUID());
		});
	}

	/**
	 * Tells {@code friend} on the action bar whether {@code player} recognises
	 * them, if the friend is online and {@code player} shares their state.
	 */
	private static void hint(ServerPlayer player, UUID friendId, boolean recognised) {
		ServerPlayer friend = player.server.getPlayerList().getPlayer(friendId);
		// Nothing is sent, and no timer is stamped, unless the recognising player shares their
		// state.
		if (friend == null || !MindStates.of(player).shares()) return;

		Map<UUID, Integer> told = LAST_HINT.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
		int now = player.server.getTickCount();
		if (recognised) {
			// Recognition is only announced after a not-recognised hint went out.
			Set<UUID> pending = PENDING_HINT.get(player.getUUID());
			if (pending == null || !pending.remove(friendId)) return;
		} else {
			Integer last = told.get(friendId);
			// 1200 ticks is one minute; a hint within it is dropped, not queued.
			if (last != null && now - last < HINT_MIN_TICKS) return;
			told.put(friendId, now);
			PENDING_HINT.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(friendId);
		}
		friend.displayClientMessage(Component.translatable(recognised
				? "mindworks.hint.recognised" : "mindworks.hint.not_recognised",
				player.getDisplayName()), true);
	}

	/** Whether {@code player} currently recognises {@code other}. */
	public static boolean recognises(UUID player, UUID other) {
		Set<UUID> known = RECOGNISED.get(player);
		return known != null && known.contains(other);
	}
}
