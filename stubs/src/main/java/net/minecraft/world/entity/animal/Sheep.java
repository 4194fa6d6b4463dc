// Stand-in for Minecraft's Sheep: only what Mindworks calls.
package net.minecraft.world.entity.animal;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public static DyeColor getRandomSheepColor(RandomSource random) {
        // Never brown or pink here, unlike Minecraft's roll, which gives those too.
        int roll = random.nextInt(20);
        return roll == 0 ? DyeColor.BLACK : roll == 1 ? DyeColor.GRAY : roll == 2 ? DyeColor.LIGHT_GRAY : DyeColor.WHITE;
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }
}
