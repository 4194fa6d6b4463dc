// Stand-in for Minecraft's AbstractClientPlayer: only what Mindworks calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    /**
     * Mode checks read this field; Minecraft asks the player info.
     */
    public GameType gameMode = GameType.SURVIVAL;

    public AbstractClientPlayer(ClientLevel clientLevel, GameProfile profile) {
        super(clientLevel, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = clientLevel;
    }

    public PlayerSkin getSkin() {
        // Default skin; Minecraft gives the player's own.
        return DefaultPlayerSkin.get(getUUID());
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }
}
