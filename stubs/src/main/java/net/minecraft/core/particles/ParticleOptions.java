// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core.particles;

/** What to show as a particle: its type and the type's parameters. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
