/*
 * Cancels a projectile's impact event whenever TheftProperties.reflect returns true for that
 * projectile and its hit result, so the normal impact handling does not go ahead.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.ProjectileImpactEvent;

@EventBusSubscriber(modid = "selvonex")
public final class TheftProjectileEvents {
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (TheftProperties.reflect(event.getProjectile(), event.getRayTraceResult())) event.setCanceled(true);
    }
}
