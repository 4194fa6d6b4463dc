// The voice chat mod's stand-in sound packet: Opus data heard within a distance, from its speaker or from a position.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import org.jetbrains.annotations.Nullable;

public record Sound(byte[] data, float distance, @Nullable Point position)
        implements MicrophonePacket, EntitySoundPacket, LocationalSoundPacket {
    @Override
    public byte[] getOpusEncodedData() {
        return data;
    }

    @Override
    public float getDistance() {
        return distance;
    }

    @Override
    public LocationalSoundPacket.Builder locationalSoundPacketBuilder() {
        return new Builder(data, distance, position);
    }

    private static final class Builder implements LocationalSoundPacket.Builder {
        private byte[] data;
        private float distance;
        private Point position;

        Builder(byte[] data, float distance, Point position) {
            this.data = data;
            this.distance = distance;
            this.position = position;
        }

        @Override
        public Builder position(Position position) {
            this.position = (Point) position;
            return this;
        }

        @Override
        public Builder distance(float distance) {
            this.distance = distance;
            return this;
        }

        @Override
        public Builder opusEncodedData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public LocationalSoundPacket build() {
            return new Sound(data, distance, position);
        }
    }
}
