// Stand-in for the Simple Voice Chat API's Position: a point Mindworks passes on.
package de.maxhenkel.voicechat.api;

public interface Position {
}
