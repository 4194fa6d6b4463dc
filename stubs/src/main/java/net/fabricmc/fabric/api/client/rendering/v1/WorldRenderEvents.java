// Stand-in for Fabric API's WorldRenderEvents: BEFORE_BLOCK_OUTLINE stops at the first false.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.phys.HitResult;

public final class WorldRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class,
            ls -> context -> {
                for (AfterEntities l : ls) l.afterEntities(context);
            });
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(
            AfterTranslucent.class, ls -> context -> {
                for (AfterTranslucent l : ls) l.afterTranslucent(context);
            });
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = EventFactory.createArrayBacked(
            BeforeBlockOutline.class, ls -> (context, hitResult) -> {
                for (BeforeBlockOutline l : ls) {
                    if (!l.beforeBlockOutline(context, hitResult)) return false;
                }
                return true;
            });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(WorldRenderContext context, HitResult hitResult);
    }
}
