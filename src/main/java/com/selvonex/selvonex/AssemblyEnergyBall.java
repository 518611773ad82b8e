/*
 * Moves a gravity-free projectile in a straight line by its own velocity each tick. On the server
 * it ends the ball after 45 ticks or when its next position lies in an unloaded chunk. Hits along
 * the move vector are posted as a ProjectileImpactEvent and, unless that event is canceled, passed
 * to AssemblyRuntime.cannonImpact before the ball is removed.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.ProjectileImpactEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AssemblyEnergyBall extends Projectile {
    /**
     * Package-private registry key for the damage type "selvonex:assembly_plasma", so only this
     * package refers to it.
     */
    static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("selvonex", "assembly_plasma"));

    public AssemblyEnergyBall(EntityType<? extends AssemblyEnergyBall> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 velocity = getDeltaMovement();
        Vec3 next = position().add(velocity);
        if (level() instanceof ServerLevel server) {
            // Once tickCount reaches 46, or the next position is in an unloaded chunk, the ball is
            // discarded before any collision test.
            if (tickCount > 45 || !server.hasChunkAt(BlockPos.containing(next))) {
                discard();
                return;
            }
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(
                    this, entity -> !(entity instanceof AssemblyEnergyBall) && canHitEntity(entity));
            if (hit.getType() != HitResult.Type.MISS) {
                if (FabricEvents.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
                    // A canceled impact lets the ball carry on through the target as if it had
                    // missed.
                    setPos(next.x, next.y, next.z);
                    return;
                }
                AssemblyRuntime.cannonImpact(this, server, hit);
                discard();
                return;
            }
        }
        // Clients and server-side misses both advance here; clients never run the expiry or hit
        // checks.
        setPos(next.x, next.y, next.z);
    }
}
