/*
 * Chooses the planks, log, sign and optional door of one wood type for the area around a position.
 * detect scans outward from three blocks above the centre and derives a base name from the first
 * log whose registry path, stripped of its "stripped_" prefix and log, stem, wood or hyphae
 * suffix, names existing blocks. When no scanned log yields a set, fromBiome maps substrings of
 * the biome's path to a default wood name. Any palette of must resolve planks, a log or stem, and
 * a sign, but the door may be null.
 */
package dev.qualeza.mindworks.client.shadow;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A set of wood blocks, taken from the nearest log or, failing that, from the
 * biome.
 */
public record WoodPalette(BlockState planks, BlockState log, BlockState sign, BlockState door) {

    /**
     * The last fallback when the biome's wood cannot be resolved.
     */
    private static final WoodPalette OAK = of("minecraft", "oak");

    /** The wood of the nearest log around the given position, else the biome's. */
    public static WoodPalette detect(ClientLevel world, BlockPos center) {
        // withinManhattan yields positions by rising Manhattan distance, so the first usable log
        // is the nearest within 10 sideways and 7 vertically.
        for (BlockPos pos : BlockPos.withinManhattan(center.above(3), 10, 7, 10)) {
            BlockState state = world.getBlockState(pos);
            if (state.is(BlockTags.LOGS)) {
                ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                // For example "stripped_dark_oak_log" becomes "dark_oak" and "crimson_stem"
                // becomes "crimson".
                String base = key.getPath().replace("stripped_", "")
                        .replaceAll("_(log|stem|wood|hyphae)$", "");
                WoodPalette palette = of(key.getNamespace(), base);
                // A log whose base names no full set is passed over and the scan goes on.
                if (palette != null) {
                    return palette;
                }
            }
        }
        return fromBiome(world, center);
    }

    /**
     * The wood typical of the biome at the given position, oak by default.
     */
    public static WoodPalette fromBiome(ClientLevel world, BlockPos pos) {
        // A biome without a key gives an empty path, which falls through to oak.
        String biome = world.getBiome(pos).unwrapKey()
                .map(key -> key.location().getPath()).orElse("");
        String wood;
        // Order matters: a path with both "snowy" and "taiga" gives spruce, and "birch" wins
        // before any later test is tried.
        if (biome.contains("birch")) wood = "birch";
        else if (biome.contains("dark_forest")) wood = "dark_oak";
        else if (biome.contains("taiga") || biome.contains("snowy") || biome.contains("grove")) wood = "spruce";
        else if (biome.contains("jungle")) wood = "jungle";
        else if (biome.contains("savanna")) wood = "acacia";
        else if (biome.contains("cherry")) wood = "cherry";
        else if (biome.contains("mangrove")) wood = "mangrove";
        else wood = "oak";
        WoodPalette palette = of("minecraft", wood);
        return palette != null ? palette : OAK;
    }

    private static WoodPalette of(String namespace, String base) {
        Block planks = block(namespace, base + "_planks");
        Block log = block(namespace, base + "_log");
        // Blocks with stems instead of logs fall back to the "_stem" name.
        if (log == null) {
            log = block(namespace, base + "_stem");
        }
        Block sign = block(namespace, base + "_sign");
        Block door = block(namespace, base + "_door");
        if (planks == null || log == null || sign == null) {
            return null;
        }
        return new WoodPalette(planks.defaultBlockState(), log.defaultBlockState(),
                sign.defaultBlockState(), door != null ? door.defaultBlockState() : null);
    }

    private static Block block(String namespace, String path) {
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, path);
        // Checking the key first makes an unknown name yield null instead of the registry's
        // default entry.
        return BuiltInRegistries.BLOCK.containsKey(key) ? BuiltInRegistries.BLOCK.get(key) : null;
    }
}
