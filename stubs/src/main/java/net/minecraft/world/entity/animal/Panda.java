// Stand-in for Minecraft's Panda: only what Mindworks calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Panda extends Animal {
    private boolean sitting;

    public Panda(EntityType<? extends Panda> type, Level level) {
        super(type, level);
    }

    public boolean isSitting() {
        return sitting;
    }

    public void sit(boolean sitting) {
        this.sitting = sitting;
    }
}
