// Stand-in for Minecraft's PlayerInfo: only what Mindworks calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        // Gives the default skin only; Minecraft uses the profile's own.
        return DefaultPlayerSkin.get(profile.getId());
    }
}
