// Stand-in for Minecraft's MusicManager: only what Mindworks calls.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;
    private int nextSongDelay = 100;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void tick() {
        if (currentMusic != null && !minecraft.getSoundManager().isActive(currentMusic)) {
            currentMusic = null;
            // Waits a fixed 6000 ticks after a song ends, unlike Minecraft, which draws the wait
            // at random from the music's delay range.
            nextSongDelay = 6000;
        }
        if (currentMusic == null && --nextSongDelay <= 0) {
            startPlaying(minecraft.getSituationalMusic());
        }
    }

    public void startPlaying(Music music) {
        currentMusic = SimpleSoundInstance.forMusic(music.getEvent().value());
        minecraft.getSoundManager().play(currentMusic);
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            minecraft.getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
        nextSongDelay += 100;
    }
}
