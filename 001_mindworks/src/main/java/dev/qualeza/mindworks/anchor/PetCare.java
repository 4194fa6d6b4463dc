package dev.qualeza.mindworks.anchor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.qualeza.mindworks.MindworksAdvancements;
import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.debug.DebugFeed;
import dev.qualeza.mindworks.net.ConsentOfferPayload;
import dev.qualeza.mindworks.net.PetShotPayload;
import dev.qualeza.mindworks.net.PhotoPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Pets: petting for the quick relief, <b>feeding for the lasting bond</b>.
 * Shift + empty hand on a tame animal pets it (hearts, sound); food in-hand on
 * your own hurt tame feeds it (one bond gain per pet per in-game day).
 * Shift-right-click with paper on your own named tame pet takes a photo.
 * When a tame pet dies, its online owner grieves.
 */
public final class PetCare {
	/**
	 * Persistent, so the bond is saved with the pet and survives reloads.
	 */
	public static final AttachmentType<Bond> BOND = AttachmentRegistry
			.<Bond>builder().persistent(Bond.CODEC)
			.buildAndRegister(MindworksCore.id("pet_bond"));

	public static final double RADIUS = 8.0;
	/**
	 * One in-game day in ticks; bond decay and the daily gain cap both count whole days of game
	 * time.
	 */
	private static final long DAY_TICKS = 24000L;

	/** Server cooldown: one petting per player per 2 minutes. */
	private static final Map<UUID, Integer> LAST_CARE = new HashMap<>();

	/**
	 * Squared, to compare with distanceToSqr without a square root: 8 blocks for a paper photo, 64
	 * for a camera shot.
	 */
	private static final double PHOTO_REACH_SQ = 8.0 * 8.0;
	private static final double CAMERA_REACH_SQ = 64.0 * 64.0;

	private PetCare() {}

	public static void init() {
		// Petting is use-empty-hand-on-entity; camera shots use paper, so the
		// two gestures never overlap.
		UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
			// The callback also runs for the off hand, so only the main hand is handled to act
			// once per click.
			if (hand != InteractionHand.MAIN_HAND
					|| !(entity instanceof TamableAnimal pet) || !pet.isTame()) {
				return InteractionResult.PASS;
			}
			ItemStack stack = player.getMainHandItem();
			// Checked before petting. SUCCESS is returned on both sides so the click is used up
			// even when nothing is given here; otherwise the photo comes only from the
			// PhotoPayload receiver.
			if (player.isShiftKeyDown() && stack.is(Items.PAPER)
					&& !Comfort.isPhoto(stack) && pet.hasCustomName() && pet.isOwnedBy(player)) {
				// Clients that can't send a camera frame get a photo without an
				// image right away.
				if (!world.isClientSide && hit != null
						&& !ServerPlayNetworking.canSend((ServerPlayer) player, ConsentOfferPayload.ID)) {
					takePhoto((ServerPlayer) player, pet, stack, null);
				}
				return InteractionResult.SUCCESS;
			}
			// The callback runs with a hit result and again without one for the same click, so
			// petting acts only on the hit pass and feeding only on the null pass.
			if (stack.isEmpty() && player.isShiftKeyDown()) {
				if (!world.isClientSide && hit != null) {
					pet((ServerPlayer) player, pet);
				}
				return InteractionResult.SUCCESS;
			}
			// Returns PASS so vanilla feeding still happens; this only records the bond, and only
			// for a hurt pet of the player's own.
			if (!world.isClientSide && hit == null
					&& pet.isFood(stack) && pet.getHealth() < pet.getMaxHealth()
					&& pet.isOwnedBy(player)) {
				boolean gainedBond = care(pet);
				DebugFeed.event((ServerPlayer) player, "fed %s: bond %.4f%s",
						pet.getName().getString(), PetCare.bond(pet), gainedBond ? "" : " (already cared for today)");
			}
			return InteractionResult.PASS;
		});

		// The client's camera frame for a pet photo.
		ServerPlayNetworking.registerGlobalReceiver(PhotoPayload.ID, (payload, ctx) -> {
			ServerPlayer player = ctx.player();
			ItemStack stack = player.getMainHandItem();
			Entity entity = player.serverLevel().getEntity(payload.entityId());
			// Everything is checked again because the frame arrives after the click: the pet may
			// have moved or the held item changed. PNGs over 49152 bytes are dropped, the same cap
			// Printing uses.
			if (!(entity instanceof TamableAnimal pet)
					|| !pet.isOwnedBy(player) || !pet.hasCustomName()
					|| pet.distanceToSqr(player) > PHOTO_REACH_SQ
					|| !stack.is(Items.PAPER) || Comfort.isPhoto(stack)
					|| payload.png().length > Comfort.PHOTO_MAX_BYTES) return;
			takePhoto(player, pet, stack, payload.png());
		});

		// A camera shot of a pet: grants The Snapshot when the pet is the
		// player's own and within camera reach.
		ServerPlayNetworking.registerGlobalReceiver(PetShotPayload.ID, (payload, ctx) -> {
			ServerPlayer player = ctx.player();
			Entity entity = player.serverLevel().getEntity(payload.entityId());
			if (entity instanceof TamableAnimal pet && pet.isOwnedBy(player)
					&& pet.distanceToSqr(player) <= CAMERA_REACH_SQ) {
				MindworksAdvancements.grant(player, MindworksAdvancements.SNAPSHOT);
			}
		});

		// Dropping the entry also clears the petting cooldown for a player who reconnects.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				LAST_CARE.remove(handler.player.getUUID()));

		// A tame pet's death makes its owner grieve, if they are online.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (!(entity instanceof TamableAnimal pet) || !pet.isTame()
					|| pet.getOwnerUUID() == null) return;
			// getPlayer gives null for an offline owner, who then does not grieve.
			ServerPlayer owner = pet.getServer().getPlayerList()
					.getPlayer(pet.getOwnerUUID());
			if (owner != null) grieve(owner, pet);
		});
	}

	/** The pet's present-moment bond score, decayed by the days since its last care. */
	public static float bond(TamableAnimal pet) {
		Bond bond = pet.getAttached(BOND);
		// A pet that was never cared for has no attachment and starts at 0.1.
		if (bond == null) return 0.1f;
		long now = pet.level().getGameTime();
		// Whole days only: 30000 ticks since the last care count as 1 day.
		return StabilityModel.bond(bond.value(), (now - bond.lastCare()) / DAY_TICKS);
	}

	/** The summed anchoring of an owner's nearby pets (0 = alone). */
	public static float anchors(ServerPlayer player) {
		List<TamableAnimal> pets = player.level().getEntitiesOfClass(
				TamableAnimal.class,
				player.getBoundingBox().inflate(RADIUS),
				p -> p.isTame() && p.isAlive() && p.isOwnedBy(player)
						&& p.distanceToSqr(player) <= RADIUS * RADIUS);
		float[] weights = new float[pets.size()];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = StabilityModel.petWeight(bond(pets.get(i)));
		}
		float anchors = StabilityModel.petAnchors(weights);
		// With other players online, pets anchor a bit less.
		return player.server.getPlayerCount() > 1 ? anchors * 0.6f : anchors;
	}

	// --- gestures ---------------------------------------------------------

	private static void pet(ServerPlayer player, TamableAnimal pet) {
		ServerLevel world = (ServerLevel) pet.level();
		// Hearts and sound play on every petting; only the effects below wait for the cooldown.
		world.sendParticles(ParticleTypes.HEART,
				pet.getX(), pet.getY(1.0) + 0.3, pet.getZ(),
				3, 0.3, 0.2, 0.3, 0.0);
		SoundEvent sound = sound(pet);
		if (sound != null) {
			world.playSound(null, pet.getX(), pet.getY(), pet.getZ(), sound,
					SoundSource.NEUTRAL, 1.0f,
					0.9f + pet.getRandom().nextFloat() * 0.2f);
		}
		int tick = player.getServer().getTickCount();
		// The cooldown is per player, not per pet, so petting another pet does not skip it.
		int wait = cooldownLeft(player);
		if (wait > 0) {
			DebugFeed.event(player, "petted %s: cooldown %ds",
					pet.getName().getString(), wait / 20);
			return;
		}
		LAST_CARE.put(player.getUUID(), tick);
		MindworksAdvancements.grant(player, MindworksAdvancements.PET);
		// Petting your own pet also counts as care for its bond.
		if (pet.isOwnedBy(player)) care(pet);

		// The logged 0.15 must match this amount.
		Distress.relieve(player, 0.15f);
		float relief = AnchorSystem.relieve(player,
				StabilityModel.pettingSeconds(bond(pet)));
		DebugFeed.event(player, "petted %s: bond %.4f, distress -%.4f, severity -%.6f",
				pet.getName().getString(), bond(pet), 0.15f, relief);
	}

	/** Gives a photo of the pet for one paper and remembers the pet. A null
	 *  PNG comes from a client that can't send a camera frame. */
	private static void takePhoto(ServerPlayer player, TamableAnimal pet,
			ItemStack paper, byte[] png) {
		paper.consume(1, player);
		player.getInventory().placeItemBackInInventory(Comfort.photo(pet, png));
		Comfort.rememberPet(player, pet);
		player.playNotifySound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
				SoundSource.PLAYERS, 1.0f, 1.0f);
		// The custom name is never null here because both callers require hasCustomName.
		player.displayClientMessage(Component.translatable(
				"mindworks.comfort.photo.taken", pet.getCustomName()), true);
	}

	// --- death ------------------------------------------------------------

	private static void grieve(ServerPlayer owner, TamableAnimal pet) {
		Comfort.rememberPet(owner, pet);

		float bond = bond(pet);
		float distress = StabilityModel.griefDistress(bond);
		Distress.add(owner, distress);
		float rise = AnchorSystem.worsen(owner, StabilityModel.griefSeconds(bond));
		DebugFeed.event(owner, "%s died: bond %.4f, distress +%.4f, severity +%.6f",
				pet.getName().getString(), bond, distress, rise);
	}

	// --- plumbing ---------------------------------------------------------

	private static SoundEvent sound(TamableAnimal pet) {
		// Other tame animals get hearts but no sound.
		if (pet instanceof Wolf) return SoundEvents.WOLF_PANT;
		if (pet instanceof Cat) return SoundEvents.CAT_PURR;
		if (pet instanceof Parrot) return SoundEvents.PARROT_AMBIENT;
		return null;
	}

	private static int cooldownLeft(Player player) {
		Integer last = LAST_CARE.get(player.getUUID());
		if (last == null) return 0;
		// 2400 ticks is the two minutes at 20 ticks per second.
		return Math.max(0, 2400
				- (player.getServer().getTickCount() - last));
	}

	/** Records a care event; returns whether it advanced the daily bond. */
	private static boolean care(TamableAnimal pet) {
		long now = pet.level().getGameTime();
		long day = now / DAY_TICKS;
		Bond old = pet.getAttached(BOND);
		// The codec's default of -1 never equals a real day, so a bond loaded without
		// last_gain_day gains on its first care.
		boolean gain = old == null || old.lastGainDay() != day;
		// Grows from the decayed value, then resets lastCare to now, capped at 1: 0.98 becomes
		// 1.0, not 1.03.
		float value = Math.min(1.0f, bond(pet) + (gain ? 0.05f : 0.0f));
		// When gain is false, old is never null, since a null old always gains.
		pet.setAttached(BOND, new Bond(value, now, gain ? day : old.lastGainDay()));
		return gain;
	}

	/**
	 * Stored on the pet itself. {@code lastGainDay} records which in-game day
	 * this bond last advanced, enforcing the daily growth cap: exactly one
	 * slice of growth per in-game day, regardless of additional care actions.
	 */
	public record Bond(float value, long lastCare, long lastGainDay) {
		/** Decodes without lastGainDay so existing attachments deserialize safely. */
		public static final Codec<Bond> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.FLOAT.fieldOf("value").forGetter(Bond::value),
				Codec.LONG.fieldOf("last_care").forGetter(Bond::lastCare),
				Codec.LONG.optionalFieldOf("last_gain_day", -1L)
						.forGetter(Bond::lastGainDay)
		).apply(i, Bond::new));
	}
}
