// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: a player joined, to be listed.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoUpdatePacket(GameProfile profile) implements Packet<Object> {
}
