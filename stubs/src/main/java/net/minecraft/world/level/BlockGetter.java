// Stand-in for Minecraft's BlockGetter: only what Mindworks calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    /**
     * Samples the ray sixteen times per block and stops inside the first shape, instead of the
     * game's exact block-by-block trace.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from;
        Vec3 to = context.to;
        Vec3 step = to.subtract(from);
        int n = (int) Math.ceil(step.length() * 16);
        step = step.scale(1.0 / Math.max(n, 1));
        Vec3 at = from;
        for (int i = 0; i <= n; i++, at = at.add(step)) {
            BlockPos pos = BlockPos.containing(at);
            BlockState state = getBlockState(pos);
            for (AABB box : state.isAir() ? List.<AABB>of() : state.getShape(this, pos).toAabbs()) {
                if (box.move(pos.getX(), pos.getY(), pos.getZ()).contains(at)) {
                    return new BlockHitResult(at, pos, false);
                }
            }
        }
        return new BlockHitResult(to, BlockPos.containing(to), true);
    }
}
