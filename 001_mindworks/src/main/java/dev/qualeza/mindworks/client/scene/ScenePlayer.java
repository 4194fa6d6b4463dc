package dev.qualeza.mindworks.client.scene;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.jetbrains.annotations.Nullable;

/**
 * A synthetic client-side player that reports only the model parts captured with it,
 * with an optionally replaced skin.
 */
public final class ScenePlayer extends RemotePlayer {

    private final int parts;
    @Nullable
    private PlayerSkin skin;

    ScenePlayer(ClientLevel level, GameProfile profile, int parts) {
        super(level, profile);
        this.parts = parts;
    }

    /**
     * Tests the bitmask built at capture, e.g. parts 5 shows masks 1 and 4 only.
     */
    public boolean isModelPartShown(PlayerModelPart part) {
        return (parts & part.getMask()) != 0;
    }

    @Override
    public PlayerSkin getSkin() {
        // Falls back to the profile's skin until a setSkin call.
        return skin != null ? skin : super.getSkin();
    }

    /** Swaps the displayed skin texture, keeping the base cape, elytra and model. */
    public void setSkin(ResourceLocation texture) {
        // Only the skin texture changes; cape, elytra and model come from the profile's skin.
        PlayerSkin base = super.getSkin();
        skin = new PlayerSkin(texture, null, base.capeTexture(), base.elytraTexture(),
                base.model(), false);
    }

    /** Sets the displayed skin textures wholesale. */
    public void setSkin(PlayerSkin textures) {
        skin = textures;
    }
}
