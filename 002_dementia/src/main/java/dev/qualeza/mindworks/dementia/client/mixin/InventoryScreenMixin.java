/*
 * Wraps the inventory's figure-drawing call so StrangerInTheMirror knows when the figure is being
 * drawn and can steer where it looks. Two injections raise and lower a drawing flag around each
 * call. Two argument modifiers swap the mouse coordinates for values from lookX and lookY, given
 * the centre of the figure's box.
 */
package dev.qualeza.mindworks.dementia.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.qualeza.mindworks.dementia.client.StrangerInTheMirror;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The figure in the inventory: where it looks, and that it is being drawn. */
@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin {
	/**
	 * Ordinals count within one type, so floats 1 and 2 are the mouse coordinates and ints 0 to 3
	 * are the box corners.
	 */
	private static final String FIGURE = "renderEntityInInventoryFollowsMouse(Lnet/minecraft/client/gui/GuiGraphics;IIIIIFFFLnet/minecraft/world/entity/LivingEntity;)V";

	@Inject(method = FIGURE, at = @At("HEAD"))
	private static void mindworksDementia$drawing(CallbackInfo ci) {
		// Set before any of the method's drawing, so everything drawn inside sees the flag.
		StrangerInTheMirror.drawing(true);
	}

	@Inject(method = FIGURE, at = @At("TAIL"))
	private static void mindworksDementia$drawn(CallbackInfo ci) {
		// TAIL lands before the method's final return, so the flag is cleared once the figure is
		// done.
		StrangerInTheMirror.drawing(false);
	}

	/** The figure's box runs from x1, y1 to x2, y2; its gaze wanders about the middle. */
	@ModifyVariable(method = FIGURE, at = @At("HEAD"), argsOnly = true, ordinal = 1)
	private static float mindworksDementia$lookX(float mouseX, @Local(argsOnly = true, ordinal = 0) int x1,
			@Local(argsOnly = true, ordinal = 2) int x2, @Local(argsOnly = true) LivingEntity entity) {
		// The centre is computed in floats, so x1 10 and x2 61 give 35.5 rather than 35.
		return StrangerInTheMirror.lookX(entity, (x1 + x2) / 2.0F, mouseX);
	}

	@ModifyVariable(method = FIGURE, at = @At("HEAD"), argsOnly = true, ordinal = 2)
	private static float mindworksDementia$lookY(float mouseY, @Local(argsOnly = true, ordinal = 1) int y1,
			@Local(argsOnly = true, ordinal = 3) int y2, @Local(argsOnly = true) LivingEntity entity) {
		return StrangerInTheMirror.lookY(entity, (y1 + y2) / 2.0F, mouseY);
	}
}
