// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Turns a wanted position into the mob's walking input, speed and yaw. */
public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }

    private static final float WALK_INPUT = 0.25f;
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        operation = Operation.MOVE_TO;
    }

    public void stop() {
        operation = Operation.WAIT;
        mob.zza = 0.0f;
        mob.setSpeed(0.0f);
    }

    /**
     * Unlike the game, whose MoveControl resets the operation to WAIT on every MOVE_TO tick so the
     * wanted position has to be set again each tick, this stub keeps MOVE_TO until the mob is
     * within 0.0005 blocks (the square root of 2.5E-7). STRAFE and JUMPING get no handling here
     * and only clear the forward input.
     */
    public void tick() {
        if (operation != Operation.MOVE_TO) {
            mob.zza = 0.0f;
            return;
        }
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        double distSqr = dx * dx + dy * dy + dz * dz;
        if (distSqr < 2.5E-7) {
            mob.zza = 0.0f;
            operation = Operation.WAIT;
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
        mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0f));
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        mob.setSpeed(speed);
        // Mobs walk with a partial forward input, which keeps them at a few blocks a second.
        mob.zza = WALK_INPUT;
        if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0f, mob.getBbWidth())) {
            mob.setJumping(true);
            operation = Operation.JUMPING;
        }
        if (mob.horizontalCollision && mob.onGround()) mob.setJumping(true);
        else if (mob.onGround()) mob.setJumping(false);
    }

    protected float rotlerp(float from, float to, float max) {
        float diff = ((to - from) % 360.0f + 540.0f) % 360.0f - 180.0f;
        diff = Math.clamp(diff, -max, max);
        return from + diff;
    }
}
