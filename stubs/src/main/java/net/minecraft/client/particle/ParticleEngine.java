// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** Holds the live particles of the client level, ticks them and counts what was spawned. */
public class ParticleEngine {
    /** At most this many particles live at once; the oldest go first. */
    public static final int MAX_PARTICLES = 16384;

    /** A particle spawned from particle options. */
    public static final class Spawned extends Particle {
        private final ParticleOptions options;

        Spawned(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
            super(level, x, y, z, xd, yd, zd);
            this.options = options;
        }

        public ParticleOptions options() {
            return options;
        }
    }

    private ClientLevel level;
    private final List<Particle> particles = new ArrayList<>();
    private final Map<String, Integer> spawnedByType = new LinkedHashMap<>();

    public ParticleEngine(ClientLevel level) {
        this.level = level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Creates and adds a particle; returns null when no level is loaded. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (level == null) return null;
        Spawned particle = new Spawned(level, options, x, y, z, xd, yd, zd);
        add(particle);
        spawnedByType.merge(String.valueOf(options.getType()), 1, Integer::sum);
        return particle;
    }

    public void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) particles.removeFirst();
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    public int count() {
        return particles.size();
    }

    public List<Particle> particles() {
        return List.copyOf(particles);
    }

    /** How many particles of each type were spawned through {@link #createParticle}. */
    public Map<String, Integer> spawnedByType() {
        return Map.copyOf(spawnedByType);
    }

    public void clearParticles() {
        particles.clear();
    }
}
