// Stand-in for Minecraft's Music: only what Mindworks calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class Music {
    private final Holder<SoundEvent> event;

    public Music(Holder<SoundEvent> event) {
        this.event = event;
    }

    public Holder<SoundEvent> getEvent() {
        return event;
    }
}
