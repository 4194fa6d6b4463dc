// Stand-in for Fabric API's ClientPlayerBlockBreakEvents: only what Mindworks calls.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientPlayerBlockBreakEvents {
    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
            ls -> (world, player, pos, state) -> {
                for (After l : ls) l.afterBlockBreak(world, player, pos, state);
            });

    private ClientPlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(ClientLevel world, LocalPlayer player, BlockPos pos, BlockState state);
    }
}
