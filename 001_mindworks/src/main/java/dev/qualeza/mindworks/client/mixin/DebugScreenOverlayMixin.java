/*
 * Replaces the game-information lines the F3 overlay builds with whatever CoordinateFog.debugLines
 * returns for them. The hook runs after the original method has filled the list.
 */
package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.qualeza.mindworks.client.CoordinateFog;

import java.util.List;

import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The F3 screen's position lines, confused. */
@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenOverlayMixin {
    @ModifyReturnValue(method = "getGameInformation()Ljava/util/List;", at = @At("RETURN"))
    private List<String> mindworks$fog(List<String> lines) {
        return CoordinateFog.debugLines(lines);
    }
}
