// Stand-in for Minecraft's WalkAnimationState: only what Mindworks calls.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void update(float movement, float factor) {
        this.speedOld = this.speed;
        this.speed += (movement - this.speed) * factor;
        this.position += this.speed;
    }

    public float speed() {
        return speed;
    }

    public float speed(float partial) {
        return Mth.lerp(partial, speedOld, speed);
    }

    public float position(float partial) {
        return position - speed * (1.0F - partial);
    }
}
