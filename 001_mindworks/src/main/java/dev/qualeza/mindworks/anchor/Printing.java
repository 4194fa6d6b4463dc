/*
 * Collects each player's print upload across packets in a map keyed by the player's UUID, then
 * decodes it and prints. Part 0 starts a fresh buffer and later parts append to the stored one.
 * The final part removes the entry, splits the bytes into PNG and scene data, and hands them to
 * print. Any malformed packet, and any disconnect, discards that player's pending upload.
 */
package dev.qualeza.mindworks.anchor;

import dev.qualeza.mindworks.net.PrintPayload;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Reassembles multi-part print uploads (see {@link dev.qualeza.mindworks
 * .net.PrintPayload}) and, on a complete upload, turns one plain paper into
 * a printed photo.
 */
public final class Printing {
	/** Largest reassembled upload: the photo PNG plus its scene data. */
	public static final int MAX_BYTES = 196_608;

	private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

	private Printing() {}

	public static void init() {
		ServerPlayNetworking.registerGlobalReceiver(PrintPayload.ID, (payload, ctx) ->
				receive(ctx.player(), payload));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				UPLOADS.remove(handler.player.getUUID()));
	}

	private static void receive(ServerPlayer player, PrintPayload payload) {
		int parts = payload.parts();
		// Rejects a bad header and drops whatever was pending. The part count may exceed MAX_BYTES
		// by at most one part's worth, since the last part can be short.
		if (parts < 1 || parts * PrintPayload.PART_BYTES > MAX_BYTES + PrintPayload.PART_BYTES
				|| payload.bytes().length > PrintPayload.PART_BYTES) {
			UPLOADS.remove(player.getUUID());
			return;
		}
		// Part 0 starts a fresh upload; later parts continue the stored one.
		Upload upload = payload.part() == 0 ? new Upload(parts, new ByteArrayOutputStream())
				: UPLOADS.get(player.getUUID());
		// A null upload means a later part arrived with no part 0 first. A changed part count
		// means a different upload. The running size is capped on every part.
		if (upload == null || upload.parts() != parts
				|| upload.bytes().size() + payload.bytes().length > MAX_BYTES) {
			UPLOADS.remove(player.getUUID());
			return;
		}
		upload.bytes().writeBytes(payload.bytes());
		// Only parts before the last are stored. A new part 0 replaces any older upload in the
		// map.
		if (payload.part() < parts - 1) {
			UPLOADS.put(player.getUUID(), upload);
			return;
		}
		// The entry is cleared before decoding, so a payload that fails the checks below leaves no
		// state behind.
		UPLOADS.remove(player.getUUID());

		// Reassembled payload: [i32 pngLen][png][scene NBT].
		ByteBuffer all = ByteBuffer.wrap(upload.bytes().toByteArray());
		// Fewer than four bytes gives -1, which the next check rejects. For example, 10 bytes with
		// a header of 6 yields a 6-byte PNG and no scene bytes.
		int pngLen = all.remaining() >= Integer.BYTES ? all.getInt() : -1;
		if (pngLen <= 0 || pngLen > Comfort.PHOTO_MAX_BYTES || pngLen > all.remaining()) return;
		byte[] png = new byte[pngLen];
		all.get(png);
		byte[] scene = new byte[all.remaining()];
		all.get(scene);
		print(player, png, scene);
	}

	private static void print(ServerPlayer player, byte[] png, byte[] scene) {
		// Creative players print without spending paper.
		if (!player.isCreative() && !takePaper(player)) {
			player.displayClientMessage(Component.translatable("mindworks.camera.no_paper"), true);
			return;
		}
		ItemStack photo = Comfort.printed(png, scene);
		String loved = Comfort.ownPetIn(scene, player);
		if (loved != null) {
			CustomData.update(DataComponents.CUSTOM_DATA, photo,
					tag -> tag.putString("mindworks_photo_of", loved));
		}
		// If the inventory has no room, the photo drops at the player's feet.
		if (!player.getInventory().add(photo)) player.drop(photo, false);
		player.serverLevel().playSound(null, player.blockPosition(),
				SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 1f, 1f);
		player.displayClientMessage(Component.translatable("mindworks.camera.printed"), true);
	}

	/** Takes one plain paper (no image, not a photo) from the inventory; false if there is none. */
	private static boolean takePaper(ServerPlayer player) {
		// Slots are scanned in index order, and the first plain paper found is the one used.
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(Items.PAPER) && Comfort.photoImage(stack) == null && !Comfort.isPhoto(stack)) {
				stack.shrink(1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the part count declared by part 0, which every later part must match.
	 */
	private record Upload(int parts, ByteArrayOutputStream bytes) {}
}
