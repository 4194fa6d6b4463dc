// Stand-in for Minecraft's Screenshot: only what Mindworks calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        // A blank image of the target's size here, where Minecraft reads the framebuffer's pixels.
        return new NativeImage(target.width, target.height, false);
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        try (NativeImage image = takeScreenshot(target)) {
            Path file = gameDirectory.toPath().resolve("screenshots").resolve(name);
            Files.createDirectories(file.getParent());
            image.writeToFile(file);
            messageConsumer.accept(Component.translatable("screenshot.success", name));
        } catch (IOException e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
