// Stand-in for Minecraft's Fox: only what Mindworks calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    private boolean sitting;

    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    public boolean isSitting() {
        return sitting;
    }

    public void setSitting(boolean sitting) {
        this.sitting = sitting;
    }
}
