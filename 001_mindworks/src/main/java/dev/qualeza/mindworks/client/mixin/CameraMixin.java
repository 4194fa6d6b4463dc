/*
 * Runs after the vanilla camera setup each frame and overwrites its result. A pose from
 * CameraOverride replaces both rotation and position. Only when there is no pose does the
 * first-person view get lifted by Breath's rise.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.Breath;
import dev.qualeza.mindworks.client.CameraOverride;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The two things that take the camera's hand: a forced camera pose, when one is
 * active, and otherwise, in first person only, the breath raising the view.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow protected abstract void setRotation(float yaw, float pitch);

    /**
     * Injected at TAIL so that vanilla placement, including any third-person offset, is already
     * done and these writes are the last ones for the frame.
     */
    @Inject(method = "setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V", at = @At("TAIL"))
    private void mindworks$override(BlockGetter area, Entity focusedEntity, boolean thirdPerson,
                               boolean inverseView, float tickDelta, CallbackInfo ci) {
        CameraOverride.Pose pose = CameraOverride.pose(tickDelta);
        if (pose != null) {
            setRotation(pose.yaw(), pose.pitch());
            setPosition(pose.pos());
        } else if (!thirdPerson) {
            double rise = Breath.rise(tickDelta);
            // A rise of zero or less leaves the position untouched, so this hook never lowers the
            // view.
            if (rise > 0) setPosition(((Camera) (Object) this).getPosition().add(0, rise, 0));
        }
    }
}
