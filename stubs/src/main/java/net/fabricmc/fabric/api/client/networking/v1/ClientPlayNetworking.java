// Stand-in for Fabric API's ClientPlayNetworking: payloads go through PayloadTransport.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        PayloadTransport.CLIENT_RECEIVERS.put(type.id(), handler);
    }

    public static void send(CustomPacketPayload payload) {
        PayloadTransport.toServer(payload);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return PayloadTransport.localPlayer() != null && PayloadTransport.SERVER_RECEIVERS.containsKey(type.id());
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This stub's Context carries only the client; Fabric API's also gives the player and a
     * response sender.
     */
    public record Context(Minecraft client) {
    }
}
