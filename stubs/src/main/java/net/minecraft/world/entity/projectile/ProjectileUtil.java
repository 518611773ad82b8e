// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ray tests for projectiles: blocks along the motion, then entities along the same segment. */
public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** What the projectile would hit moving by its motion this tick (a MISS block result if nothing). */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult blockHit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (blockHit.getType() != HitResult.Type.MISS) to = blockHit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, 0.3f);
        return entityHit != null ? entityHit : blockHit;
    }

    /** The nearest entity (other than the shooter) whose box, grown by margin, the segment crosses. */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity entity : level.getEntities(projectile, area, filter)) {
            AABB box = entity.getBoundingBox().inflate(margin);
            java.util.Optional<Vec3> hit = box.clip(from, to);
            if (box.contains(from)) hit = java.util.Optional.of(from);
            if (hit.isEmpty()) continue;
            double d = from.distanceToSqr(hit.get());
            if (d < best) {
                best = d;
                result = new EntityHitResult(entity, hit.get());
            }
        }
        return result;
    }

    /** The nearest entity whose box the segment crosses within maxDistanceSqr of the shooter's eye. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        EntityHitResult result = null;
        for (Entity entity : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            java.util.Optional<Vec3> hit = box.clip(from, to);
            if (box.contains(from)) {
                if (best >= 0.0) {
                    result = new EntityHitResult(entity, hit.orElse(from));
                    best = 0.0;
                }
                continue;
            }
            if (hit.isEmpty()) continue;
            double d = from.distanceToSqr(hit.get());
            if (d < best || best == 0.0 && result == null) {
                best = d;
                result = new EntityHitResult(entity, hit.get());
            }
        }
        return result;
    }
}
