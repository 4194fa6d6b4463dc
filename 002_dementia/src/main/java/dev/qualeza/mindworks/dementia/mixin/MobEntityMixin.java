package dev.qualeza.mindworks.dementia.mixin;

import dev.qualeza.mindworks.dementia.tangle.TangleGuide;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Caps the guide's allowed fall distance at one block, so its pathing steps down ledges but
// never into pits.
@Mixin(Mob.class)
public abstract class MobEntityMixin {
	/**
	 * Injecting at HEAD and cancelling means the vanilla calculation never runs for a guide.
	 */
	@Inject(method = "getMaxFallDistance()I", at = @At("HEAD"), cancellable = true)
	private void mindworksDementia$noPits(CallbackInfoReturnable<Integer> cir) {
		if (TangleGuide.isGuide((Mob) (Object) this)) {
			// Every other mob skips this branch and keeps the vanilla value.
			cir.setReturnValue(1);
		}
	}
}
