package com.selvonex.selvonex;

import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "selvonex")
public final class TheftProjectileEvents {
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        // Cancelling the event stops the normal impact whenever TheftProperties.reflect returns
        // true for this hit.
        if (TheftProperties.reflect(event.getProjectile(), event.getRayTraceResult())) event.setCanceled(true);
    }
}
