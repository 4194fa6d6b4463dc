// Stand-in for Fabric API's EntitySleepEvents: ALLOW_SETTING_SPAWN stops at the first false.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class EntitySleepEvents {
    public static final Event<AllowSettingSpawn> ALLOW_SETTING_SPAWN = EventFactory.createArrayBacked(
            AllowSettingSpawn.class, ls -> (player, pos) -> {
                for (AllowSettingSpawn l : ls) {
                    if (!l.allowSettingSpawn(player, pos)) return false;
                }
                return true;
            });
    public static final Event<StartSleeping> START_SLEEPING = EventFactory.createArrayBacked(StartSleeping.class,
            ls -> (entity, pos) -> {
                for (StartSleeping l : ls) l.onStartSleeping(entity, pos);
            });
    public static final Event<StopSleeping> STOP_SLEEPING = EventFactory.createArrayBacked(StopSleeping.class,
            ls -> (entity, pos) -> {
                for (StopSleeping l : ls) l.onStopSleeping(entity, pos);
            });

    private EntitySleepEvents() {
    }

    @FunctionalInterface
    public interface AllowSettingSpawn {
        boolean allowSettingSpawn(Player player, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface StartSleeping {
        void onStartSleeping(LivingEntity entity, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface StopSleeping {
        void onStopSleeping(LivingEntity entity, BlockPos sleepingPos);
    }
}
