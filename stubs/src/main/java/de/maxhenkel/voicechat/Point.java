// The voice chat mod's stand-in position: a point in a level.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.Position;

public record Point(double x, double y, double z) implements Position {
}
