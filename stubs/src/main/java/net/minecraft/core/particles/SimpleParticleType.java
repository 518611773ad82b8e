// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core.particles;

/** A particle type without parameters; it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType() {}

    @Override public SimpleParticleType getType() { return this; }
}
