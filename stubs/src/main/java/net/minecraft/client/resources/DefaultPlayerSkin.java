// Stand-in for Minecraft's DefaultPlayerSkin: only what Mindworks calls.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public static ResourceLocation getDefaultTexture() {
        return DEFAULT;
    }

    public static PlayerSkin get(UUID id) {
        // Ignores the id and always gives the wide default, unlike Minecraft.
        return new PlayerSkin(DEFAULT, null, null, null, PlayerSkin.Model.WIDE, false);
    }
}
