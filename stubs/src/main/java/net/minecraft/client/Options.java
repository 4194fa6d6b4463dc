// Stand-in for Minecraft's Options: only what Mindworks calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, 294, "key.categories.misc");
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    /**
     * Never changes here, where Minecraft's follows the perspective toggle.
     */
    private final CameraType cameraType = CameraType.FIRST_PERSON;
    private final int renderDistance = 12;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public float getSoundSourceVolume(SoundSource source) {
        // Every sound category plays at full volume here.
        return 1.0F;
    }
}
