// The voice chat mod's stand-in for a game level handed to it.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatApi;
import net.minecraft.server.level.ServerLevel;

record VoiceLevel(ServerLevel level) implements VoicechatApi.ServerLevel {
}
