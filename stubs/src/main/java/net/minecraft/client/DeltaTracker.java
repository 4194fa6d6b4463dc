// Stand-in for Minecraft's DeltaTracker: only what Mindworks calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean ignoreFreeze);
}
