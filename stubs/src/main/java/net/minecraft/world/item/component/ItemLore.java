// Stand-in for Minecraft's ItemLore: only what Mindworks calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
