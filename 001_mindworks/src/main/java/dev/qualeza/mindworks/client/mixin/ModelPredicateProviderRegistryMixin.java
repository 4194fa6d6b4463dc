/*
 * Wraps the function that ItemProperties.getProperty returns. For a fishing rod's cast property, a
 * shadow entity answers from its own bobber. For the compass and recovery compass angle, or the
 * clock's time, the vanilla value goes through Distortions.dial with the same seed.
 */
package dev.qualeza.mindworks.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Rewires item-model property functions at lookup time: a shadow's fishing rod
 * reports its own bobber for "cast", and the compass/recovery compass heading
 * ("angle") and the clock's face ("time") pass through the dial distortion.
 */
@Mixin(net.minecraft.client.renderer.item.ItemProperties.class)
public abstract class ModelPredicateProviderRegistryMixin {
    @org.spongepowered.asm.mixin.injection.Inject(method = "getProperty(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/item/ItemPropertyFunction;",
                   at = @org.spongepowered.asm.mixin.injection.At("RETURN"), cancellable = true)
    private static void mindworks$dial(net.minecraft.world.item.ItemStack stack, net.minecraft.resources.ResourceLocation id,
                              org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.client.renderer.item.ItemPropertyFunction> cir) {
        net.minecraft.client.renderer.item.ItemPropertyFunction original = cir.getReturnValue();
        // A null original means the property is absent, so nothing is wrapped. The early return
        // keeps fishing rods away from the dial logic below.
        if (original != null && id.getPath().equals("cast") && stack.is(net.minecraft.world.item.Items.FISHING_ROD)) {
            // Holders that are not shadows fall through to the original function.
            cir.setReturnValue((s, world, entity, seed) ->
                    (entity instanceof dev.qualeza.mindworks.entity.ShadowEntity shadow)
                            ? (shadow.hasBobber() ? 1.0F : 0.0F) : original.call(s, world, entity, seed));
            return;
        }
        // kind is null for any other id or item, which leaves the vanilla function returned
        // unchanged.
        String kind = id.getPath().equals("angle") && (stack.is(net.minecraft.world.item.Items.COMPASS)
                        || stack.is(net.minecraft.world.item.Items.RECOVERY_COMPASS)) ? "compass"
                : id.getPath().equals("time") && stack.is(net.minecraft.world.item.Items.CLOCK) ? "clock" : null;
        if (original == null || kind == null) return;
        cir.setReturnValue((s, world, entity, seed) -> dev.qualeza.mindworks.client.Distortions.dial(kind, original.call(s, world, entity, seed), seed));
    }
}
