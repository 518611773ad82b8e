// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Now and then walks to a random nearby spot. */
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected int interval;
    private Vec3 wanted;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, 120); }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isVehicle() || mob.getTarget() != null) return false;
        if (mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) return false;
        wanted = getPosition();
        return wanted != null;
    }

    /** A random spot within 10 blocks horizontally and 7 vertically, or null. */
    protected Vec3 getPosition() {
        double x = mob.getX() + (mob.getRandom().nextDouble() * 2.0 - 1.0) * 10.0;
        double z = mob.getZ() + (mob.getRandom().nextDouble() * 2.0 - 1.0) * 10.0;
        double y = mob.getY() + mob.getRandom().nextInt(15) - 7;
        return new Vec3(x, y, z);
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wanted.x, wanted.y, wanted.z, speedModifier); }

    @Override
    public void stop() { mob.getNavigation().stop(); }
}
