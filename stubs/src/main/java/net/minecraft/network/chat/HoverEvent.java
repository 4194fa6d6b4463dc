// Stand-in for Minecraft's HoverEvent: only what Mindworks calls.
package net.minecraft.network.chat;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) value : null;
    }

    public static final class Action<T> {
        /**
         * Only the entity action exists here; Minecraft also defines text and item hover actions.
         */
        public static final Action<EntityTooltipInfo> SHOW_ENTITY = new Action<>();
    }

    public static class EntityTooltipInfo {
        public final EntityType<?> type;
        public final UUID id;
        public final Optional<Component> name;

        public EntityTooltipInfo(EntityType<?> type, UUID id, Component name) {
            this.type = type;
            this.id = id;
            this.name = Optional.ofNullable(name);
        }
    }
}
