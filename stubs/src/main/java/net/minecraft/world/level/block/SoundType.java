// Stand-in for Minecraft's SoundType: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /**
     * Makes new SoundEvent objects from ids instead of Minecraft's registered SoundEvents
     * constants, and has no fall sound.
     */
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "block.stone.break", "block.stone.step", "block.stone.hit",
        "block.stone.place");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent hitSound;
    private final SoundEvent placeSound;

    private SoundType(float volume, float pitch, String breakSound, String stepSound, String hitSound, String placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(breakSound));
        this.stepSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(stepSound));
        this.hitSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(hitSound));
        this.placeSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(placeSound));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
