// Stand-in for Minecraft's ParticleEngine: only what Mindworks calls.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    @Nullable
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd,
                                   double zd) {
        // Always null; Minecraft builds one from its registered provider.
        return null;
    }

    public void createTrackingEmitter(Entity entity, ParticleOptions options) {
    }

    public void createTrackingEmitter(Entity entity, ParticleOptions options, int lifetime) {
    }
}
