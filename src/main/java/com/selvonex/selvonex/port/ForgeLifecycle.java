/*
 * Bridges Forge's server tick: at the END phase of each tick it posts a ServerTickEvent.Post on
 * the Forge event bus, and the START phase is ignored.
 */
package com.selvonex.selvonex.port;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "selvonex")
public final class ForgeLifecycle {
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) MinecraftForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }
}
