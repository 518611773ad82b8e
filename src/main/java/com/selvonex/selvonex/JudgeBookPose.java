package com.selvonex.selvonex;

import net.minecraft.world.phys.Vec3;

public final class JudgeBookPose {
    public record Pose(Vec3 position, Vec3 right, Vec3 up, Vec3 normal, double scale) {}
    private JudgeBookPose() {}

    public static Pose at(Vec3 eye, Vec3 look, float yaw, int fov, boolean firstPerson) {
        // A near-zero look vector falls back to a level forward taken from yaw.
        Vec3 forward = look.lengthSqr() < 1.0E-8
            ? new Vec3(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw))) : look.normalize();
        Vec3 right = forward.cross(new Vec3(0, 1, 0));
        // Looking straight up or down gives a zero cross product, so right is rebuilt from yaw.
        if (right.lengthSqr() < 1.0E-8) right = new Vec3(-Math.cos(Math.toRadians(yaw)), 0, -Math.sin(Math.toRadians(yaw)));
        else right = right.normalize();
        Vec3 up = right.cross(forward).normalize();
        Vec3 normal = forward.scale(-1);

        // FOV is clamped to 30–110. framing is 1 at 70° and grows for wider views.
        double framing = firstPerson
            ? Math.tan(Math.toRadians(Math.max(30, Math.min(110, fov)) * 0.5))
            / Math.tan(Math.toRadians(35.0))
            : 1.0;
        // Place the book ahead of and below the eye, lower for wider fields of view
        Vec3 position = eye.add(forward.scale(1.35)).subtract(up.scale(0.50 * framing));
        // Turn the page plane about the up axis, then tilt it back about the new right axis
        double z = Math.toRadians(-28.0);
        double x = Math.toRadians(34.0);
        Vec3 r = right.scale(Math.cos(z)).add(normal.scale(Math.sin(z)));
        Vec3 n = normal.scale(Math.cos(z)).subtract(right.scale(Math.sin(z)));
        Vec3 u = up.scale(Math.cos(x)).subtract(n.scale(Math.sin(x)));
        n = n.scale(Math.cos(x)).add(up.scale(Math.sin(x)));
        // First-person scale follows framing, for example 0.48 at 70°. Third person uses a fixed
        // 0.62.
        return new Pose(position, r, u, n, firstPerson ? 0.48 * framing : 0.62);
    }
}
