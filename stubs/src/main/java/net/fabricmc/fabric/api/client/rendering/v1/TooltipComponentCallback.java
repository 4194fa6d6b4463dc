// Stand-in for Fabric API's TooltipComponentCallback: the first non-null component wins.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

@FunctionalInterface
public interface TooltipComponentCallback {
    Event<TooltipComponentCallback> EVENT = EventFactory.createArrayBacked(TooltipComponentCallback.class,
            ls -> data -> {
                for (TooltipComponentCallback l : ls) {
                    ClientTooltipComponent component = l.getComponent(data);
                    if (component != null) return component;
                }
                return null;
            });

    ClientTooltipComponent getComponent(TooltipComponent data);
}
