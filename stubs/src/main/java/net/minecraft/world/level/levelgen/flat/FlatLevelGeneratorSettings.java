// Stand-in for Minecraft's FlatLevelGeneratorSettings: only what Mindworks calls.
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record FlatLevelGeneratorSettings(List<Layer> layers, ResourceLocation biome) {
    public static final Codec<FlatLevelGeneratorSettings> CODEC = Layer.pair(
            Layer.CODEC.listOf().fieldOf("layers"), FlatLevelGeneratorSettings::layers,
            ResourceLocation.CODEC.optionalFieldOf("biome", ResourceLocation.withDefaultNamespace("plains")),
            FlatLevelGeneratorSettings::biome, FlatLevelGeneratorSettings::new);

    /**
     * Rebuilt on each call; Minecraft's keeps one list updated when the layers change.
     */
    public List<BlockState> getLayers() {
        List<BlockState> states = new ArrayList<>();
        for (Layer layer : layers) {
            Block block = BuiltInRegistries.BLOCK.getOptional(layer.block()).orElse(Blocks.AIR);
            states.addAll(Collections.nCopies(layer.height(), block.defaultBlockState()));
        }
        return states;
    }

    public record Layer(ResourceLocation block, int height) {
        static final Codec<Layer> CODEC = pair(ResourceLocation.CODEC.fieldOf("block"), Layer::block,
                Codec.LONG.xmap(Long::intValue, Integer::longValue).fieldOf("height"), Layer::height, Layer::new);

        private static <O, A, B> Codec<O> pair(MapCodec<A> a, Function<O, A> getA, MapCodec<B> b, Function<O, B> getB,
                BiFunction<A, B, O> make) {
            return new MapCodec<O>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                    return a.decode(ops, input).flatMap(first -> b.decode(ops, input).map(second -> make.apply(first, second)));
                }

                @Override
                public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                    return a.encode(getA.apply(input), ops, prefix).flatMap(fields -> b.encode(getB.apply(input), ops, fields));
                }
            }.codec();
        }
    }
}
