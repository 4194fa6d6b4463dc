// Stand-in for Minecraft's Input: only what Mindworks calls.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;

    public boolean hasForwardImpulse() {
        return forwardImpulse > 1.0E-5F;
    }
}
