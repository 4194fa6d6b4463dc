package dev.qualeza.mindworks.particle;

import dev.qualeza.mindworks.MindworksCore;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

/** the mod's particle types. */
public final class MindworksParticles {

    /** a simple particle type that always renders, regardless of the particle setting. */
    public static final SimpleParticleType REMEMBER =
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, MindworksCore.id("remember"), FabricParticleTypes.simple(true));

    /**
     * no instances; the particle type registers in the static initializer, which runs once when
     * init() or a field access first loads the class.
     */
    private MindworksParticles() {}

    /** force class-load so the registration runs. */
    public static void init() {}
}
