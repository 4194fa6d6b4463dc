// Stand-in for Minecraft's BlockSetType: only what Mindworks calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public record BlockSetType(String name, SoundEvent doorClose, SoundEvent doorOpen) {
    public static final BlockSetType OAK = new BlockSetType("oak", SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN);
}
