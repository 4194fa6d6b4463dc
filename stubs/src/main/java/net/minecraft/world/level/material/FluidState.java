// Stand-in for Minecraft's FluidState: only what Mindworks calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return isEmpty() ? 0.0F : 8.0F / 9.0F;
    }

    public boolean is(TagKey<Fluid> tag) {
        // The one fluid tag asked about: water holds the water fluid.
        return tag.equals(FluidTags.WATER) && type == Fluids.WATER;
    }
}
