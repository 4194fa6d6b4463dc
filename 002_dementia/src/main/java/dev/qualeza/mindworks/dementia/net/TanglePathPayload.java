/*
 * Carries a route: a list of node ids as VarLongs, a byte array of move codes, a next index, a
 * reaches flag and a goal id, written in that order.
 */
package dev.qualeza.mindworks.dementia.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// A route as node ids with move codes, the next index, whether it reaches the goal, and the goal.
public record TanglePathPayload(List<Long> nodes, byte[] moves, int next, boolean reaches, long goal) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TanglePathPayload> ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_path"));
	/**
	 * BYTE_ARRAY prefixes its length as a VarInt, as the nodes list does, so the codec does not
	 * require moves and nodes to have matching lengths, and next is not range-checked here either.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TanglePathPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), TanglePathPayload::nodes,
			ByteBufCodecs.BYTE_ARRAY, TanglePathPayload::moves,
			ByteBufCodecs.VAR_INT, TanglePathPayload::next,
			ByteBufCodecs.BOOL, TanglePathPayload::reaches,
			ByteBufCodecs.VAR_LONG, TanglePathPayload::goal,
			TanglePathPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
