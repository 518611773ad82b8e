package com.selvonex.selvonex;

import net.minecraft.world.phys.Vec3;

/** Momentum model for Frostfire Jet.  Directional input only gives an
 *  intent; the player's existing velocity decides how much acceleration,
 *  steering, braking or speed loss should be applied. */
public final class FrostfireFlightDynamics {
    private FrostfireFlightDynamics() {
    }

    public static double blocksPerTick(double kmh) {
        // One block per tick is 20 blocks per second, or 72 km/h. For example, 144 km/h gives 2
        // blocks per tick.
        return kmh / 72.0;
    }

    public static double kmh(Vec3 velocity) {
        return velocity.length() * 72.0;
    }

    /** Builds the thrust intent from held keys. With roll enabled, left and
     *  right add no strafe. */
    public static Vec3 directionalIntent(
            Vec3 look, Vec3 right, boolean forward, boolean backward,
            boolean left, boolean rightHeld, boolean rollEnabled
    ) {
        // The intent is not normalized. Forward plus backward cancel to zero, which step treats as
        // no input.
        Vec3 intent = Vec3.ZERO;
        if (forward) intent = intent.add(look);
        if (backward) intent = intent.subtract(look);
        if (!rollEnabled) {
            if (left) intent = intent.subtract(right);
            if (rightHeld) intent = intent.add(right);
        }
        return intent;
    }

    public static Vec3 step(
            Vec3 velocity, Vec3 intent, double maxKmh, double cruiseKmh,
            boolean boost, double acceleration, double steering, double braking
    ) {
        // A negative maxKmh clamps to zero.
        double maximum = Math.max(0.0, blocksPerTick(maxKmh));
        // A non-finite velocity or intent is invalid state; reset to zero.
        if (!Double.isFinite(velocity.lengthSqr()) || !Double.isFinite(intent.lengthSqr())) return Vec3.ZERO;
        if (intent.lengthSqr() < 1.0e-8) {
            double speed = velocity.length();
            // With no input, slow down by the braking rate until stopped.
            return (speed <= braking || speed < 1.0e-6) ? Vec3.ZERO : velocity.scale(Math.min(maximum, speed - braking) / speed);
        }
        // Cruise speed unless boosting, which targets the maximum.
        double targetSpeed = boost ? maximum : Math.min(maximum, Math.max(0.0, blocksPerTick(cruiseKmh)));
        Vec3 direction = intent.normalize();
        Vec3 target = direction.scale(targetSpeed);
        Vec3 delta = target.subtract(velocity);
        // This is the cosine between motion and intent. A standstill counts as fully aligned, so
        // it accelerates.
        double alignment = velocity.lengthSqr() < 1.0e-8 ? 1.0 : velocity.normalize().dot(direction);
        // Reversing or overspeed uses braking. Otherwise misalignment adds steering: perpendicular
        // input gives acceleration + steering.
        double rate = alignment < 0.0 || velocity.length() > targetSpeed + 1.0e-8 ? braking
                : acceleration + (1.0 - alignment) * steering;
        double distance = delta.length();
        // The velocity snaps to the target once it is within one step, so it never overshoots.
        Vec3 next = distance <= rate ? target : velocity.add(delta.scale(Math.max(0.0, rate) / distance));
        // A final cap ensures the result never exceeds the maximum.
        return next.lengthSqr() > maximum * maximum && next.lengthSqr() > 0.0 ? next.normalize().scale(maximum) : next;
    }
}
