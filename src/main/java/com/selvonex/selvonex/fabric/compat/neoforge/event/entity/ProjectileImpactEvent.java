/*
 * Event that pairs a projectile with a hit result, both set at construction and returned by
 * getters. It inherits the cancel flag from Event.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.entity;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public final class ProjectileImpactEvent extends Event {
    private final Projectile projectile;
    private final HitResult hit;

    public ProjectileImpactEvent(Projectile projectile, HitResult hit) {
        this.projectile = projectile;
        this.hit = hit;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    /**
     * Returns the stored hit result unchanged, under a ray-trace name.
     */
    public HitResult getRayTraceResult() {
        return hit;
    }
}
