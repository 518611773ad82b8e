// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random strolling that picks spots on land while the mob is out of water. */
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    @Override
    protected Vec3 getPosition() {
        for (int attempt = 0; attempt < 10; attempt++) {
            Vec3 spot = super.getPosition();
            if (mob.isInWater()
                    || mob.level().getFluidState(net.minecraft.core.BlockPos.containing(spot)).isEmpty()) return spot;
        }
        return null;
    }
}
