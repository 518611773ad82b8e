// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head (and pitch) toward a point it wants to look at. */
public class LookControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected int lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float yMax, float xMax) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtCooldown = 2;
    }

    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void tick() {
        if (lookAtCooldown <= 0) return;
        lookAtCooldown--;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
            mob.yHeadRot = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
            mob.setXRot((float) -(Math.atan2(dy, horizontal) * 180.0 / Math.PI));
        }
    }
}
