// Stand-in for the Simple Voice Chat API's VoicechatServerStartedEvent.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStartedEvent extends ServerEvent {
}
