// The voice chat mod's stand-in event for a speaker's voice about to be sent to one listener.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

final class EntitySoundEvent extends VoiceEvent<EntitySoundPacket> implements EntitySoundPacketEvent {
    EntitySoundEvent(EntitySoundPacket packet, Connection sender, Connection receiver) {
        super(packet, sender, receiver);
    }
}
