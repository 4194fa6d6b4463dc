/*
 * While the world is in the tangle and clarity is off, compasses point at a made-up spot in a
 * random direction, held for a while and then rolled again; otherwise the real target is returned.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public final class LyingCompass {
    private static final int MIN_DISTANCE = 40;
    private static final int MAX_DISTANCE = 80;
    private static final long MIN_TICKS = 300L;
    private static final long MAX_TICKS = 800L;
    private static final RandomSource RANDOM = RandomSource.create();
    private static GlobalPos lie;
    private static long until;

    private LyingCompass() {
    }

    public static GlobalPos target(ClientLevel world, Entity holder, GlobalPos real) {
        if (!TangleShadows.inTangle(world) || Clarity.isClear()) {
            return real;
        }
        long now = world.getGameTime();
        // Re-rolls on expiry, after a dimension change, or when game time has gone back before the
        // lie was made.
        if (lie == null || lie.dimension() != world.dimension()
                || now >= until || now < until - MAX_TICKS) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // nextInt(40) gives 0 to 39, so distances run from 40 to 79 blocks.
            int distance = MIN_DISTANCE + RANDOM.nextInt(MAX_DISTANCE - MIN_DISTANCE);
            lie = GlobalPos.of(world.dimension(), BlockPos.containing(
                    holder.getX() + Math.cos(angle) * distance, holder.getY(),
                    holder.getZ() + Math.sin(angle) * distance));
            // Holds the lie for 300 to 799 game ticks.
            until = now + MIN_TICKS + RANDOM.nextInt((int) (MAX_TICKS - MIN_TICKS));
        }
        return lie;
    }
}
