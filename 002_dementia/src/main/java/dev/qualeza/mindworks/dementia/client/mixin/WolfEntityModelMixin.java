/*
 * After the wolf model's own animation, lays a sitting wolf in the tangle dimension down as if
 * asleep: each part is moved and turned to a fixed spot, and slow sines add a breathing rise and a
 * faint tail sway. Any other wolf only has its head put back.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import dev.qualeza.mindworks.dementia.MindworksDementia;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Wolf;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WolfModel.class)
abstract class WolfEntityModelMixin<T extends Wolf> {
	@Shadow @Final private ModelPart head;
	@Shadow @Final private ModelPart realHead;
	@Shadow @Final private ModelPart realTail;
	@Shadow @Final private ModelPart body;
	@Shadow @Final private ModelPart upperBody;
	@Shadow @Final private ModelPart rightHindLeg;
	@Shadow @Final private ModelPart leftHindLeg;
	@Shadow @Final private ModelPart rightFrontLeg;
	@Shadow @Final private ModelPart leftFrontLeg;
	@Shadow @Final private ModelPart tail;

	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/animal/Wolf;FFFFF)V", at = @At("TAIL"))
	private void mindworks$sleep(T wolf, float limbAngle, float limbDistance, float age, float headYaw,
			float headPitch, CallbackInfo ci) {
		if (!wolf.hasPose(Pose.SITTING) || wolf.level().dimension() != MindworksDementia.TANGLE) {
			// The sleeping pose lowers the head, so it is put back here on every call rather than
			// left where the last sleeping frame set it.
			this.head.setPos(-1f, 13.5f, -7f);
			return;
		}

		// One breath lasts about 78.5 units of age (2π ÷ 0.08), and breath spans -0.25 to 0.25, so
		// the body rises and falls by at most 0.125.
		float breath = Mth.sin(age * 0.08f) * 0.25f;
		set(body, 0f, 20.5f + breath * 0.5f, 2f, Mth.HALF_PI, 0f, 0f);
		set(upperBody, -1f, 20.5f + breath * 0.6f, -3f, Mth.HALF_PI, 0f, 0f);
		set(head, -1f, 19.6f + breath * 0.3f, -7.5f, 0.12f, 0.18f, 0f);
		set(rightFrontLeg, -2.5f, 23f, -4f, -Mth.HALF_PI, 0.08f, 0f);
		set(leftFrontLeg, 0.5f, 23f, -4f, -Mth.HALF_PI, -0.05f, 0f);
		set(rightHindLeg, -3.6f, 23f, 6f, -Mth.HALF_PI, 0.35f, 0f);
		set(leftHindLeg, 1.6f, 23f, 6f, -Mth.HALF_PI, -0.35f, 0f);
		set(tail, -1f, 22.6f, 8f, Mth.HALF_PI, 1.9f + Mth.sin(age * 0.02f) * 0.04f, 0f);
		// Clears whatever roll the inner head and tail had, so the sleeping pose stays level.
		this.realHead.zRot = 0f;
		this.realTail.zRot = 0f;
	}

	private static void set(ModelPart part, float x, float y, float z, float pitch, float yaw, float roll) {
		part.setPos(x, y, z);
		part.setRotation(pitch, yaw, roll);
	}
}
