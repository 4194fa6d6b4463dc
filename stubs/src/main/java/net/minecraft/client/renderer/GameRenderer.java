// Stand-in for Minecraft's GameRenderer: only what Mindworks calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    /**
     * Each getter returns this one shader; Minecraft has one per type.
     */
    private static final ShaderInstance SHADER = new ShaderInstance();
    private final LightTexture lightTexture = new LightTexture();
    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionShader() {
        return SHADER;
    }

    public static ShaderInstance getPositionColorShader() {
        return SHADER;
    }

    public static ShaderInstance getPositionTexShader() {
        return SHADER;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return SHADER;
    }

    public static ShaderInstance getParticleShader() {
        return SHADER;
    }

    public static ShaderInstance getRendertypeCutoutShader() {
        return SHADER;
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return SHADER;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /**
     * Draws nothing; Minecraft renders the world here.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
    }

    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        // Ignores the fov effects that Minecraft applies.
        return useFovSetting ? Minecraft.getInstance().options.fov().get() : 70.0;
    }

    public float getDepthFar() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 64.0F;
    }
}
