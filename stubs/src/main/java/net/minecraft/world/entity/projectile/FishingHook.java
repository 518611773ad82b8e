// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** A fishing bobber: it flies, floats, and can hook an entity. */
public class FishingHook extends Projectile {
    private Entity hookedIn;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public Player getPlayerOwner() { return getOwner() instanceof Player player ? player : null; }
    public Entity getHookedIn() { return hookedIn; }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        Player owner = getPlayerOwner();
        // The game also stops fishing when the owner holds no fishing rod in either hand; this
        // stub checks only that the owner exists, is alive and is within 32 blocks.
        if (!level().isClientSide() && (owner == null || !owner.isAlive() || owner.distanceToSqr(this) > 1024.0)) {
            discard();
            return;
        }
        if (hookedIn != null) {
            if (hookedIn.isRemoved()) hookedIn = null;
            else setPos(hookedIn.getX(), hookedIn.getY(0.8), hookedIn.getZ());
            return;
        }
        if (!level().isClientSide()) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        }
        if (isInWater()) setDeltaMovement(getDeltaMovement().multiply(0.9, 0.0, 0.9).add(0.0, 0.01, 0.0));
        else applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.92));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!level().isClientSide()) hookedIn = result.getEntity();
    }
}
