// Stand-in for Fabric API's WorldRenderContext: only what Mindworks calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import org.joml.Matrix4f;

public interface WorldRenderContext {
    Camera camera();

    MultiBufferSource consumers();

    Frustum frustum();

    LightTexture lightmapTextureManager();

    PoseStack matrixStack();

    Matrix4f positionMatrix();

    Matrix4f projectionMatrix();

    DeltaTracker tickCounter();

    ClientLevel world();
}
