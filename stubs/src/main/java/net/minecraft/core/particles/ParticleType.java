// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A kind of particle; T is the options type it takes. */
public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType() {}

    public Identifier id() { return BuiltInRegistries.PARTICLE_TYPE.getKey(this); }

    @Override public String toString() { return String.valueOf(id()); }
}
