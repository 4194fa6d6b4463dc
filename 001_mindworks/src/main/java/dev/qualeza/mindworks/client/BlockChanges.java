package dev.qualeza.mindworks.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A simple hook for client-side block changes; anything that wants to react to
 * world edits (rather than polling) registers here.
 */
public final class BlockChanges {
    private static final List<Listener> LISTENERS = new ArrayList<>();

    private BlockChanges() {
    }

    /**
     * No duplicate check: registering a listener twice calls it twice. Register before fire runs,
     * since adding during iteration breaks the loop.
     */
    public static void register(final Listener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Listeners run in registration order; an exception from one skips the rest.
     */
    public static void fire(final ClientLevel world, final BlockPos pos, final BlockState before, final BlockState after) {
        for (final Listener listener : LISTENERS) {
            listener.changed(world, pos, before, after);
        }
    }

    public interface Listener {
        void changed(ClientLevel world, BlockPos pos, BlockState before, BlockState after);
    }
}
