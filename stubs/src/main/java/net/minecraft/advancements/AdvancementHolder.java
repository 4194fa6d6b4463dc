// Stand-in for Minecraft's AdvancementHolder: only what Mindworks calls.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public record AdvancementHolder(ResourceLocation id, List<String> criteria, @Nullable Component title) {
}
