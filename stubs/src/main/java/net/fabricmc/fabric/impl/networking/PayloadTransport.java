// The Fabric API stand-in's own link between server and client networking in one process.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class PayloadTransport {
    public static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> S2C_CODECS = new HashMap<>();
    public static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> C2S_CODECS = new HashMap<>();
    public static final Map<ResourceLocation, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new HashMap<>();
    public static final Map<ResourceLocation, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new HashMap<>();
    private static final Map<UUID, Deque<Message>> TO_CLIENT = new HashMap<>();
    private static final Deque<Message> TO_SERVER = new ArrayDeque<>();
    private static ServerPlayer local;

    private PayloadTransport() {
    }

    private record Message(UUID player, ResourceLocation id, RegistryFriendlyByteBuf buf) {
    }

    public static void connect(ServerPlayer player) {
        // A new connection starts with nothing in flight.
        if (local != player) {
            TO_SERVER.clear();
            TO_CLIENT.remove(player.getUUID());
        }
        local = player;
        TO_CLIENT.putIfAbsent(player.getUUID(), new ArrayDeque<>());
    }

    public static void disconnect(ServerPlayer player) {
        TO_CLIENT.remove(player.getUUID());
        if (local != null && local.getUUID().equals(player.getUUID())) {
            local = null;
            TO_SERVER.clear();
        }
    }

    public static boolean isConnected(ServerPlayer player) {
        return TO_CLIENT.containsKey(player.getUUID());
    }

    public static ServerPlayer localPlayer() {
        return local;
    }

    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Deque<Message> queue = TO_CLIENT.get(player.getUUID());
        if (queue != null) queue.add(encode(S2C_CODECS, player, payload));
    }

    public static void toServer(CustomPacketPayload payload) {
        if (local != null) TO_SERVER.add(encode(C2S_CODECS, local, payload));
    }

    public static void drainServer(MinecraftServer server) {
        for (Message m; (m = TO_SERVER.poll()) != null; ) {
            ServerPlayer player = server.getPlayerList().getPlayer(m.player());
            ServerPlayNetworking.PlayPayloadHandler handler = SERVER_RECEIVERS.get(m.id());
            Object payload = ((StreamCodec) C2S_CODECS.get(m.id())).decode(m.buf());
            if (player != null && handler != null) {
                handler.receive((CustomPacketPayload) payload, new ServerPlayNetworking.Context(player));
            }
        }
    }

    public static void drainClient(Minecraft client) {
        Deque<Message> queue = local == null ? null : TO_CLIENT.get(local.getUUID());
        for (Message m; queue != null && (m = queue.poll()) != null; ) {
            ClientPlayNetworking.PlayPayloadHandler handler = CLIENT_RECEIVERS.get(m.id());
            Object payload = ((StreamCodec) S2C_CODECS.get(m.id())).decode(m.buf());
            if (handler != null) handler.receive((CustomPacketPayload) payload, new ClientPlayNetworking.Context(client));
        }
    }

    private static Message encode(Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs,
            ServerPlayer player, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        StreamCodec codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload type not registered for this direction: " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        codec.encode(buf, payload);
        return new Message(player.getUUID(), id, buf);
    }
}
