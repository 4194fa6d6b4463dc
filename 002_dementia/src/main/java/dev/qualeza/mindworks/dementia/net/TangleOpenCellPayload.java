/*
 * Addresses a cell by two int indices, each written as a fixed four-byte INT rather than a VarInt,
 * so every message body is exactly eight bytes.
 */
package dev.qualeza.mindworks.dementia.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Opens the cell at index (i, j).
public record TangleOpenCellPayload(int i, int j) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TangleOpenCellPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_open_cell"));
	/**
	 * Fixed INT keeps negative indices at four bytes where a VarInt would need five; i is written
	 * before j.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TangleOpenCellPayload> CODEC = StreamCodec.composite(ByteBufCodecs.INT, TangleOpenCellPayload::i, ByteBufCodecs.INT, TangleOpenCellPayload::j, TangleOpenCellPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
