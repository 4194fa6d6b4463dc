// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what Mindworks calls.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public Consumer<Packet<?>> receiver = packet -> {
    };

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        receiver.accept(packet);
    }

    public void send(Packet<?> packet, @Nullable PacketSendListener listener) {
        // The listener is never called, while the game calls it back once the packet has been sent
        // or has failed.
        send(packet);
    }
}
