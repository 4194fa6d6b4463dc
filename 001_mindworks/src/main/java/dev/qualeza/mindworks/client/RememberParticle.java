package dev.qualeza.mindworks.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * One spark of the remember ceremony. Client-side only.
 *
 * <p>A plain warm speck with three departures: it does not collide (hasPhysics false); it is
 * drawn at full brightness, so the speck glows in the dimmest hall; and the alpha follows a
 * single flash curve -- in, then out -- over its lifetime.
 */
public final class RememberParticle extends TextureSheetParticle {
	private static final int MIN_AGE = 8;
	private static final int MAX_AGE = 18;
	private static final float SIZE = 0.035F;
	private static final float PEAK_ALPHA = 0.9F;

	private RememberParticle(ClientLevel world, double x, double y, double z,
			double vx, double vy, double vz) {
		super(world, x, y, z);
		this.xd = vx;
		this.yd = vy;
		this.zd = vz;
		// Between 8 and 18 ticks, both inclusive.
		this.lifetime = MIN_AGE + this.random.nextInt(MAX_AGE - MIN_AGE + 1);
		// One spark in five runs large.
		double roll = this.random.nextInt(5) == 0
				? 2.5f + this.random.nextFloat()
				: 0.5f + this.random.nextFloat() * 1.5f;
		this.quadSize = SIZE * (float) roll;
		this.gravity = 0.0f;
		// Velocity is multiplied by this every tick, so a spark drifts to a stop.
		this.friction = 0.9f;
		this.hasPhysics = false;
		// Warm almost-white; the alpha is set by tick().
		this.setColor(1.0f, 0.97f, 0.9f);
		// Invisible until the first tick sets the envelope.
		this.alpha = 0.0f;
	}

	@Override
	public void tick() {
		super.tick();
		// Flash envelope: sine squared over life, times the peak.
		float t = (float) this.age / this.lifetime;
		// t runs 0 to 1, so the flash peaks at mid-life. At t 0.5 alpha is 0.9, and at t 0.25 it
		// is 0.45.
		float envelope = Mth.sin(t * Mth.PI);
		this.alpha = PEAK_ALPHA * envelope * envelope;
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	@Override
	protected int getLightColor(float tint) {
		return 0xF000F0; // full sky light + full block light: glows in the dimmest hall
	}

	/**
	 * Creates sparks, each with a sprite picked from the set.
	 */
	public record Factory(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel world,
				double x, double y, double z, double vx, double vy, double vz) {
			RememberParticle particle = new RememberParticle(world, x, y, z, vx, vy, vz);
			particle.pickSprite(this.sprites);
			return particle;
		}
	}
}
