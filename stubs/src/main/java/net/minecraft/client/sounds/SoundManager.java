// Stand-in for Minecraft's SoundManager: only what Mindworks calls.
package net.minecraft.client.sounds;

import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    /**
     * Does nothing here, unlike Minecraft, which applies the volume to that source's sounds.
     */
    public void updateSourceVolume(SoundSource source, float volume) {
    }

    public Set<SoundInstance> playing() {
        return soundEngine.playing();
    }
}
