/*
 * Rewrites each book page as it leaves getPage. The page's plain string goes through
 * Distortions.writing and comes back as a new literal component, which replaces the page the
 * screen would have shown.
 */
package dev.qualeza.mindworks.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.qualeza.mindworks.client.Distortions;

import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A book's page is read as the distorted mind writes it. */
@Mixin(BookViewScreen.BookAccess.class)
public abstract class BookAccessMixin {
    @ModifyReturnValue(method = "getPage(I)Lnet/minecraft/network/chat/FormattedText;", at = @At("RETURN"))
    private FormattedText mindworks$writing(FormattedText page) {
        // getString flattens the page, so the returned literal carries none of the page's styling
        // or click events.
        return Component.literal(Distortions.writing(page.getString()));
    }
}
