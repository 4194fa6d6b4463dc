package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.Disclaimer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The disclaimer stands between the title screen and the worlds and servers it leads to. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Shadow public abstract void setScreen(Screen screen);

    /**
     * Going on to the world or server list opens the disclaimer first while it lacks an
     * acceptance: proceed goes on there, back returns to the title screen.
     */
    @Inject(method = "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("HEAD"), cancellable = true)
    private void mindworks$disclaimer(Screen next, CallbackInfo ci) {
        if ((next instanceof SelectWorldScreen || next instanceof JoinMultiplayerScreen)
                && Disclaimer.gate(() -> setScreen(next), () -> setScreen(new TitleScreen()))) ci.cancel();
    }
}
