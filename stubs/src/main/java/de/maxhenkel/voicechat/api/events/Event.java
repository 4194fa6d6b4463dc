// Stand-in for the Simple Voice Chat API's Event: only what Mindworks calls.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    void cancel();
}
