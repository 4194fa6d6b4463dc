/*
 * Replaces the layout function that getRenderMessages receives with a wrapper. The wrapper
 * rewrites each line before laying it out: the line's plain string goes through
 * Distortions.writing, and the result becomes a literal carrying the line's style. Only then does
 * the original layout function run on it.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.Distortions;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.SignText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** A sign's lines are read as the distorted mind writes them before they are laid out. */
@Mixin(SignText.class)
public abstract class SignTextMixin {
    @ModifyVariable(method = "getRenderMessages(ZLjava/util/function/Function;)[Lnet/minecraft/util/FormattedCharSequence;",
            at = @At("HEAD"), argsOnly = true)
    private Function<Component, FormattedCharSequence> mindworks$writing(Function<Component, FormattedCharSequence> layout) {
        // setStyle copies only the line's top-level style. Styling held by child components of the
        // line is lost, together with their structure.
        return line -> layout.apply(Component.literal(Distortions.writing(line.getString())).setStyle(line.getStyle()));
    }
}
