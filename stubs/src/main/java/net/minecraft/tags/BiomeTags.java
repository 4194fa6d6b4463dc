// Stand-in for Minecraft's BiomeTags: only what Mindworks calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private static final ResourceKey<Registry<Biome>> BIOME = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome"));
    public static final TagKey<Biome> IS_OCEAN = TagKey.create(BIOME, ResourceLocation.withDefaultNamespace("is_ocean"));
    public static final TagKey<Biome> IS_RIVER = TagKey.create(BIOME, ResourceLocation.withDefaultNamespace("is_river"));

    private BiomeTags() {
    }
}
