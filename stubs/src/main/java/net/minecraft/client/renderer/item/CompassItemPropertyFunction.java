// Stand-in for Minecraft's CompassItemPropertyFunction: a compass needle's turn toward where its target says.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class CompassItemPropertyFunction implements ItemPropertyFunction {
    private final CompassTarget compassTarget;

    public CompassItemPropertyFunction(CompassTarget compassTarget) {
        this.compassTarget = compassTarget;
    }

    // The turn from the holder's facing toward the target; 0 with no holder, or no target in the holder's level.
    @Override
    public float call(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
        GlobalPos target = level == null || entity == null ? null : compassTarget.getPos(level, stack, entity);
        if (target == null || target.dimension() != level.dimension()) {
            return 0.0F;
        }
        double toward = Math.atan2(target.pos().getZ() + 0.5 - entity.getZ(), target.pos().getX() + 0.5 - entity.getX());
        return (float) Mth.frac(toward / (Math.PI * 2) - entity.getYRot() / 360.0);
    }

    public interface CompassTarget {
        @Nullable
        GlobalPos getPos(ClientLevel level, ItemStack stack, Entity entity);
    }
}
