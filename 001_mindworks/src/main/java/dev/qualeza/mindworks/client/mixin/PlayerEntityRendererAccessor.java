package dev.qualeza.mindworks.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Exposes the player renderer's arm pose lookup for a player and hand. */
@Mixin(net.minecraft.client.renderer.entity.player.PlayerRenderer.class)
public interface PlayerEntityRendererAccessor {
    @org.spongepowered.asm.mixin.gen.Invoker("getArmPose")
    static net.minecraft.client.model.HumanoidModel.ArmPose mindworks$getArmPose(
            net.minecraft.client.player.AbstractClientPlayer player, net.minecraft.world.InteractionHand hand) {
        // Never runs: Mixin replaces this body with a call to the private getArmPose.
        throw new AssertionError();
    }
}
