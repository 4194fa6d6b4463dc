/*
 * Brackets each entity render call with EntityFades. At HEAD, an entity EntityFades reports as
 * gone has its render cancelled; any other entity is recorded as the one being rendered. At each
 * return the record is set back to null, so it only names an entity while that entity's render
 * call is running. Renderers reached during the call can ask EntityFades which entity that is.
 */
package dev.qualeza.mindworks.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.qualeza.mindworks.client.EntityFades;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** An entity faded out entirely is not drawn; any other is the one being rendered until its pass ends. */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {
    /**
     * Both injections share this descriptor, so they target the same render overload.
     */
    private static final String RENDER =
            "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    @Inject(method = RENDER, at = @At("HEAD"), cancellable = true)
    private void mindworks$fadeStart(Entity entity, double x, double y, double z, float yaw, float partialTick,
                                     PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // A render cancelled here never reaches the RETURN hook. That is harmless because nothing
        // was recorded for it.
        if (EntityFades.isGone(entity)) ci.cancel();
        else EntityFades.setRendering(entity);
    }

    @Inject(method = RENDER, at = @At("RETURN"))
    private void mindworks$fadeEnd(CallbackInfo ci) {
        // Clears the record so that it holds only for the pass that set it.
        EntityFades.setRendering(null);
    }
}
