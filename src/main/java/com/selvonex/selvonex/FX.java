package com.selvonex.selvonex;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Thin server → client particle and sound helpers.
 *  {@link #TIME_BLUE}/{@link #TIME_GOLD} are shared dust colors.
 *  {@link #particles} and every spawner built on it (shoot/ring/burst/line)
 *  are suppressed when the animations setting is off; sound stays audible. */
public final class FX {
    private FX() {}

    public static final DustParticleOptions TIME_BLUE =
            new DustParticleOptions(ARGB.colorFromFloat(1.0f, 0.35f, 0.85f, 1.0f), 1.3f);
    public static final DustParticleOptions TIME_GOLD =
            new DustParticleOptions(ARGB.colorFromFloat(1.0f, 1.0f, 0.82f, 0.25f), 1.2f);

    /** Spawn particles for every player near the position. Nothing is sent
     *  when animations are disabled. */
    public static void particles(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                                 double x, double y, double z, int count,
                                 double dx, double dy, double dz, double speed) {
        // Every spawner below routes through here, so this one check suppresses all of them.
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        for (ServerPlayer player : level.players()) {
            // Sent separately to each player in the level. Whether far players receive it is left
            // to sendParticles.
            level.sendParticles(player, type, true, false, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** Launch a single particle along a direction (a count of 0 makes the
     *  offsets a velocity). Respects the animations setting through
     *  {@link #particles}. */
    public static void shoot(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                             double x, double y, double z, double dx, double dy, double dz, double speed) {
        // A count of 0 turns dx, dy, dz into a direction that is scaled by speed.
        particles(level, type, x, y, z, 0, dx, dy, dz, speed);
    }

    /** Evenly spaced dust around a horizontal ring. Non-zero speed turns each
     *  particle into an independent outward stream; zero remains a static mark. */
    public static void ring(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                            double cx, double cy, double cz, double radius, int points,
                            double speed, double vertical) {
        // A negative speed flips the streams inward. Its magnitude is passed separately as
        // Math.abs(speed).
        double direction = Math.signum(speed);
        // With points of 0 the loop never runs, so the division below is never reached.
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double x = cx + cos * radius;
            double z = cz + sin * radius;
            // This is an exact zero test. Any non-zero speed, however small, shoots instead of
            // marking.
            if (speed == 0) particles(level, type, x, cy, z, 1, 0, 0, 0, 0);
            else shoot(level, type, x, cy, z, cos * direction, vertical, sin * direction, Math.abs(speed));
        }
    }

    /** Fair spherical spread: normalized Gaussian vectors avoid the clustered
     *  latitude lines produced by spherical angle sampling. */
    public static void burst(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                             double x, double y, double z, int count, double speed) {
        RandomSource r = level.getRandom();
        for (int i = 0; i < count; i++) {
            double dx = r.nextGaussian(), dy = r.nextGaussian(), dz = r.nextGaussian();
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A near-zero sample is skipped rather than normalized, so fewer than count particles
            // may appear.
            if (length < 1.0e-4) continue;
            shoot(level, type, x, y, z, dx / length, dy / length, dz / length, speed);
        }
    }

    /** Connected dust along a line. */
    public static void line(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                            Vec3 from, Vec3 to, double spacing) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // A zero-length line draws nothing, which avoids a NaN direction from scaling by 1/0.
        if (length < 1.0e-4) return;
        Vec3 direction = delta.scale(1.0 / length);
        // Spacing must be positive, or the loop never ends. The end point is drawn only when the
        // accumulated distance lands on the length.
        for (double distance = 0; distance <= length; distance += spacing) {
            Vec3 point = from.add(direction.scale(distance));
            particles(level, type, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }


    /** Broadcast sound for every player near the position, so everyone hears
     *  the emitter. */
    public static void sound(ServerLevel level, double x, double y, double z,
                             SoundEvent sound, float volume, float pitch) {
        // A null player excludes nobody. Sound ignores the animations setting.
        level.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
