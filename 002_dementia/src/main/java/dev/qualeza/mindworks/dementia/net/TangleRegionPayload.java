/*
 * Describes one region slot: a seed, house data as an NBT compound, an owner UUID and a severity,
 * encoded in that order so the decoder rebuilds the same record.
 */
package dev.qualeza.mindworks.dementia.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Region settings for one slot: the seed, the house NBT, the owner's UUID and the severity.
public record TangleRegionPayload(int slot, long seed, CompoundTag house, UUID owner, float severity) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleRegionPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_region"));
	/**
	 * slot is a fixed four-byte INT while seed is a VarLong; the compound goes through
	 * COMPOUND_TAG, whose decoding is bounded by an NBT size quota, so a very large house tag
	 * fails to decode.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleRegionPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.INT, TangleRegionPayload::slot,
			ByteBufCodecs.VAR_LONG, TangleRegionPayload::seed,
			ByteBufCodecs.COMPOUND_TAG, TangleRegionPayload::house,
			UUIDUtil.STREAM_CODEC, TangleRegionPayload::owner,
			ByteBufCodecs.FLOAT, TangleRegionPayload::severity,
			TangleRegionPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
