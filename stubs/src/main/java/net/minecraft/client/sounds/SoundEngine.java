// Stand-in for Minecraft's SoundEngine: only what Mindworks calls.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * No audio plays, unlike Minecraft; a sound that neither loops nor ticks stays active until the
 * next unpaused tick, not until it ends.
 */
public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new LinkedHashMap<>();
    private int nextSource = 1;

    public void tick(boolean paused) {
        if (!paused) {
            tickNonPaused();
        }
    }

    private void tickNonPaused() {
        for (SoundInstance sound : new ArrayList<>(instanceToChannel.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    instanceToChannel.remove(sound);
                }
            } else if (!sound.isLooping()) {
                instanceToChannel.remove(sound);
            }
        }
    }

    public void play(SoundInstance sound) {
        instanceToChannel.put(sound, new ChannelAccess.ChannelHandle(new Channel(nextSource++)));
    }

    public void stop(SoundInstance sound) {
        instanceToChannel.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return instanceToChannel.containsKey(sound);
    }

    Set<SoundInstance> playing() {
        return instanceToChannel.keySet();
    }
}
