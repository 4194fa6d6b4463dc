package dev.qualeza.mindworks.dementia.tangle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The saved Tangle world: each player's region, indexed by owner and by slot, plus per-player stays,
 * last nights and told flags. Lives in the overworld store, defaulting to empty.
 */
public final class TangleState extends SavedData {
	
	private static final Factory<TangleState> TYPE = new Factory<>(TangleState::new, TangleState::read, null);
	
	/** Where a player was before entering the Tangle. */
	public record Stay(ResourceKey<Level> dimension, Vec3 pos, float yaw, float pitch, GameType mode, long since) { }
	
	/** One house region: its slot, its owner, its seed, and its shape. */
	public record Region(int slot, UUID owner, long seed, HouseTemplate house, boolean inChunks) { }
	
	/**
	 * regions and slots hold the same records; put, forget and forgetAll keep them in step.
	 */
	private final Map<UUID, Region> regions = new HashMap<>();
	
	private final Map<Integer, Region> slots = new ConcurrentHashMap<>();
	
	/** The most recently loaded state, for hooks that have no server in hand. */
	private static volatile TangleState current;
	
	private int nextSlot;
	
	private final Map<UUID, Stay> stays = new HashMap<>();
	
	/** Game time of each player's last night. */
	private final Map<UUID, Long> lastNights = new HashMap<>();
	
	/** Players already told, kept across restarts. */
	private final Set<UUID> told = new HashSet<>();
	
	public static TangleState of(MinecraftServer server) {
		TangleState state = server.overworld().getDataStorage().computeIfAbsent(TYPE, "mindworks_dementia_tangle");
		// Static and replaced on every call, so it holds the last server's state until another
		// call.
		current = state;
		return state;
	}
	
	/** The last loaded Tangle state — null until a server has come up this session. */
	@Nullable
	static TangleState current() {
		return current;
	}
	
	@Nullable
	public Region region(UUID player) {
		return this.regions.get(player);
	}
	
	/** The region whose slot holds the x coordinate. */
	@Nullable
	public Region regionAt(double x) {
		return this.slots.get(TangleLayout.slotAt(x));
	}
	
	/** Creates a region in the next free slot. */
	public Region create(UUID player, long seed, HouseTemplate house) {
		// nextSlot only grows, so a slot number is never handed out twice, even after forget.
		Region region = new Region(this.nextSlot++, player, seed, house, true);
		this.put(region);
		this.setDirty();
		return region;
	}
	
	/**
	 * Forgets a player's region. The slot is not reused.
	 */
	public void forget(UUID player) {
		// Stays, last nights and told flags are left as they are.
		Region gone = this.regions.remove(player);
		if (gone != null) {
			this.slots.remove(gone.slot());
			this.setDirty();
		}
	}
	
	/** Forgets the regions of every owner the predicate accepts. */
	public void forgetAll(Predicate<UUID> which) {
		// The slot removal runs inside the test. A region goes only if its owner is accepted and
		// its slot entry was present.
		if (this.regions.values().removeIf(region -> which.test(region.owner()) && this.slots.remove(region.slot()) != null)) {
			this.setDirty();
		}
	}
	
	
	/** Indexes a region by owner and by slot. */
	private void put(Region region) {
		this.regions.put(region.owner(), region);
		this.slots.put(region.slot(), region);
	}
	
	@Nullable
	public Stay stay(UUID player) {
		return this.stays.get(player);
	}
	
	public void setStay(UUID player, @Nullable Stay stay) {
		if (stay == null) {
			// null clears the stay.
			this.stays.remove(player);
		} else {
			this.stays.put(player, stay);
		}
		this.setDirty();
	}
	
	public long lastNight(UUID player) {
		// A player with no record reads as Long.MIN_VALUE, before any game time.
		return this.lastNights.getOrDefault(player, Long.MIN_VALUE);
	}
	
	public void setLastNight(UUID player, long time) {
		this.lastNights.put(player, time);
		this.setDirty();
	}
	
	public boolean wasTold(UUID player) {
		return this.told.contains(player);
	}
	
	public void setTold(UUID player) {
		// Marks dirty only when the player is new to the set.
		if (this.told.add(player)) this.setDirty();
	}
	
	@Override
	public CompoundTag save(CompoundTag nbt, HolderLookup.Provider lookup) {
		// Saved so slot numbers keep growing across restarts.
		nbt.putInt("next_slot", this.nextSlot);
		CompoundTag regionsNbt = new CompoundTag();
		for (Region region : this.regions.values()) {
			CompoundTag r = new CompoundTag();
			r.putInt("slot", region.slot());
			r.putLong("seed", region.seed());
			r.put("house", region.house().toNbt());
			r.putBoolean("in_chunks", region.inChunks());
			// Keyed by owner UUID; read rebuilds both indexes from these.
			regionsNbt.put(region.owner().toString(), r);
		}
		nbt.put("regions", regionsNbt);
		CompoundTag staysNbt = new CompoundTag();
		this.stays.forEach((uuid, stay) -> {
			CompoundTag s = new CompoundTag();
			s.putString("dimension", stay.dimension().location().toString());
			s.putDouble("x", stay.pos().x);
			s.putDouble("y", stay.pos().y);
			s.putDouble("z", stay.pos().z);
			s.putFloat("yaw", stay.yaw());
			s.putFloat("pitch", stay.pitch());
			s.putString("mode", stay.mode().getSerializedName());
			s.putLong("since", stay.since());
			staysNbt.put(uuid.toString(), s);
		});
		nbt.put("stays", staysNbt);
		CompoundTag nightsNbt = new CompoundTag();
		this.lastNights.forEach((uuid, time) -> nightsNbt.putLong(uuid.toString(), time));
		nbt.put("last_nights", nightsNbt);
		ListTag toldNbt = new ListTag();
		this.told.forEach(uuid -> toldNbt.add(StringTag.valueOf(uuid.toString())));
		nbt.put("told", toldNbt);
		return nbt;
	}
	
	private static TangleState read(CompoundTag nbt, HolderLookup.Provider lookup) {
		TangleState state = new TangleState();
		// A missing next_slot reads as 0.
		state.nextSlot = nbt.getInt("next_slot");
		CompoundTag regionsNbt = nbt.getCompound("regions");
		for (String uuid : regionsNbt.getAllKeys()) {
			CompoundTag r = regionsNbt.getCompound(uuid);
			// UUID.fromString throws on a malformed key, which fails the whole load.
			state.put(new Region(r.getInt("slot"), UUID.fromString(uuid), r.getLong("seed"), HouseTemplate.fromNbt(r.getCompound("house"), lookup), r.getBoolean("in_chunks")));
		}
		CompoundTag staysNbt = nbt.getCompound("stays");
		for (String uuid : staysNbt.getAllKeys()) {
			CompoundTag s = staysNbt.getCompound(uuid);
			// A stay without a dimension string is dropped.
			if (!s.contains("dimension", Tag.TAG_STRING)) continue;
			state.stays.put(UUID.fromString(uuid), new Stay(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(s.getString("dimension"))),
				new Vec3(s.getDouble("x"), s.getDouble("y"), s.getDouble("z")), s.getFloat("yaw"), s.getFloat("pitch"),
				GameType.byName(s.getString("mode"), GameType.SURVIVAL), s.getLong("since")));
		}
		CompoundTag nightsNbt = nbt.getCompound("last_nights");
		for (String uuid : nightsNbt.getAllKeys()) {
			state.lastNights.put(UUID.fromString(uuid), nightsNbt.getLong(uuid));
		}
		// Only string entries are read; a told list of another type reads as empty.
		for (Tag element : nbt.getList("told", Tag.TAG_STRING)) {
			state.told.add(UUID.fromString(element.getAsString()));
		}
		return state;
	}
	
}
