/*
 * Gives a tooltip picture to any stack for which Comfort.photoImage returns PNG bytes. Those bytes
 * and the scene from Comfort.photoScene are packed into a PhotoTextures.Picture, which replaces
 * whatever tooltip image the stack had.
 */
package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.qualeza.mindworks.anchor.Comfort;
import dev.qualeza.mindworks.client.PhotoTextures;

import java.util.Optional;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A photo's tooltip carries its picture. */
@Mixin(ItemStack.class)
public abstract class ItemStackMixin {
    @ModifyReturnValue(method = "getTooltipImage()Ljava/util/Optional;", at = @At("RETURN"))
    private Optional<TooltipComponent> mindworks$picture(Optional<TooltipComponent> image) {
        byte[] png = Comfort.photoImage((ItemStack) (Object) this);
        // A null image leaves the original Optional untouched, so every other item keeps its own
        // tooltip image.
        return png == null ? image : Optional.of(new PhotoTextures.Picture(png, Comfort.photoScene((ItemStack) (Object) this)));
    }
}
