package com.selvonex.selvonex;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One-stop server-side particle + sound emitter for ability effects. All particle
 * methods send to every player in the level so effects are visible in multiplayer.
 * <p>
 * Everything else is built from four primitives (particles, shoot, ring, burst)
 * plus a line helper. Import {@code FX.*} statically to keep the
 * calls minimal: {@code ring(level, TIME_BLUE, x, y, z, 2.0, 36, 0, 0.4);}.
 */
public final class FX {

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private FX() {}

    // ---- Preset colored particles ----

    public static final DustParticleOptions TIME_BLUE = new DustParticleOptions(new Vector3f(0.35f, 0.85f, 1.0f), 1.3f);
    public static final DustParticleOptions TIME_GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.25f), 1.2f);

    // ---- Primitives ----

    /** Send a particle burst to every player in this level, forced visible at long range. */
    public static void particles(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                                 double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // One packet is sent per player with the force flag set to true. This lets effects show
        // beyond normal particle range.
        for (var p : level.players()) {
            level.sendParticles(p, type, true, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** Velocity-direction variant — uses count=0 so the offsets act as a direction
     *  and particles fire along it rather than randomly. */
    public static void shoot(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                             double x, double y, double z, double dirX, double dirY, double dirZ, double speed) {
        // With a count of 0, the dx/dy/dz offsets become the motion direction and speed scales it,
        // so a single particle flies along that vector.
        particles(level, type, x, y, z, 0, dirX, dirY, dirZ, speed);
    }

    /** A horizontal ring outward/inward from (cx,cy,cz). Speed=0 drops particles
     *  at points; speed>0 outward; speed<0 inward. */
    public static void ring(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                            double cx, double cy, double cz, double radius, int points, double speed, double vertical) {
        // A negative speed flips the direction inward through the sign, while its absolute value
        // is used as the speed.
        double sign = Math.signum(speed);
        for (int i = 0; i < points; i++) {
            // Points are spaced evenly around the circle. For example, 36 points gives one every
            // 10 degrees. A points value of 0 draws nothing.
            double a = 2 * Math.PI * i / points;
            double cos = Math.cos(a), sin = Math.sin(a);
            double px = cx + cos * radius, pz = cz + sin * radius;
            if (speed == 0) particles(level, type, px, cy, pz, 1, 0, 0, 0, 0);
            else shoot(level, type, px, cy, pz, cos * sign, vertical, sin * sign, Math.abs(speed));
        }
    }

    /** A spherical burst of particles from (x,y,z), evenly random direction. */
    public static void burst(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                             double x, double y, double z, int count, double speed) {
        net.minecraft.util.RandomSource r = level.random;
        for (int i = 0; i < count; i++) {
            // Three Gaussian components normalised to unit length give directions spread evenly
            // over the sphere.
            double dx = r.nextGaussian(), dy = r.nextGaussian(), dz = r.nextGaussian();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Near-zero vectors are skipped to avoid dividing by almost nothing. When that
            // happens, slightly fewer than count particles are emitted.
            if (len < 0.0001) continue;
            shoot(level, type, x, y, z, dx / len, dy / len, dz / len, speed);
        }
    }

    /** Particle line from a to b, one particle every {@code step} blocks. */
    public static void line(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                            Vec3 from, Vec3 to, double step) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // A zero-length line draws nothing. Step must be positive, or the loop below never ends.
        if (length < 0.0001) return;
        Vec3 dir = delta.scale(1.0 / length);
        // Both ends are included when the step divides the length. For example, length 5 with step
        // 1 places 6 particles at 0 through 5.
        for (double d = 0; d <= length; d += step) {
            Vec3 p = from.add(dir.scale(d));
            particles(level, type, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /** Broadcast a player-category sound at a location. */
    public static void sound(ServerLevel level, double x, double y, double z, SoundEvent sound, float volume, float pitch) {
        // A null player means the sound is sent to every nearby player, including the one who
        // caused it.
        level.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
