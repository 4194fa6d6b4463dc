// Stand-in for Minecraft's ServerData: only what Mindworks calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;
}
