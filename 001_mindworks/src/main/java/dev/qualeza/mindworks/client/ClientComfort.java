/*
 * Registers two client hooks; nothing happens until init runs. Using an item that has a photo
 * texture opens the photo screen instead of the item's normal use, and a keepsake's tooltip gains
 * a gray line naming who it came from. holding() checks both hands of the local player for a
 * comfort object and is false before a player exists.
 */
package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.anchor.Comfort;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;

/** Client-side comfort objects: photos open the photo screen. */
public final class ClientComfort {
    private ClientComfort() {}

    static void init() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // The picture lookup decides everything: no texture means the item is used normally.
            ItemStack stack = player.getItemInHand(hand);
            // The texture is looked up only for the client-side world, so on the server side the
            // picture is null and the item passes through to its normal use.
            ResourceLocation picture = world.isClientSide() ? PhotoTextures.textureOf(stack) : null;
            if (picture == null) return InteractionResultHolder.pass(stack);

            Minecraft.getInstance().setScreen(new PhotoScreen(stack, picture));
            // Returning success rather than pass stops the item's own use from also running after
            // the photo screen opens.
            return InteractionResultHolder.success(stack);
        });

        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            String from = Comfort.keepsakeFrom(stack);
            if (from != null) {
                lines.add(Component.translatable("mindworks.comfort.tooltip.keepsake", from)
                        .withStyle(ChatFormatting.GRAY));
            }
        });
    }

    /** True when the player is holding a comfort object in either hand. */
    public static boolean holding() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && (Comfort.isComfort(player.getMainHandItem())
                || Comfort.isComfort(player.getOffhandItem()));
    }
}
