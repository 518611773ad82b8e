/*
 * Provides client-only setup: it builds the power settings screen and registers the mod's entity
 * renderers and model layers. The screen opens right away from locally held settings. When a
 * player is in a world, it also sends a request for the server's settings.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.AssemblyEnergyRenderer;
import com.selvonex.selvonex.client.BlackHoleRenderer;
import com.selvonex.selvonex.client.IcicleModel;
import com.selvonex.selvonex.client.IcicleRenderer;
import com.selvonex.selvonex.client.LithicFallingBlockRenderer;
import com.selvonex.selvonex.client.PlayerCloneRenderer;
import com.selvonex.selvonex.client.PowerSettingsScreen;
import com.selvonex.selvonex.client.SpiderWebModel;
import com.selvonex.selvonex.client.SpiderWebRenderer;
import com.selvonex.selvonex.client.WebStrandModel;
import com.selvonex.selvonex.client.WebStrandRenderer;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.EntityRenderersEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.EntityTypes;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public class ExampleModClient {
    /** Opens the settings screen with local values, requesting the server's values when in a world. */
    public static Screen settingsScreen(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // The request goes out only when a local player exists, because outside a world there is
        // no server to ask.
        if (mc.player != null) PacketDistributor.sendToServer(new PowerSettingsNetwork.Request(0, 0, "{}"));
        // The snapshot is filled from the local settings revision and values. Its status line
        // tells the user either to join a world or that the server's copy has been requested.
        return new PowerSettingsScreen(parent, new PowerSettingsNetwork.Snapshot(
                PowerSettings.revision(), false, false,
                mc.player == null ? "Join a world to edit server settings." : "Requesting server settings…",
                PowerSettings.networkValues().toString()));
    }
    @SubscribeEvent static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The vanilla falling block entity type is given this renderer, so every falling block is
        // drawn by it, not only the mod's own entities.
        event.registerEntityRenderer(EntityTypes.FALLING_BLOCK, LithicFallingBlockRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_HOLE.get(), BlackHoleRenderer::new);
        event.registerEntityRenderer(ModEntities.ASSEMBLY_ENERGY_BALL.get(), AssemblyEnergyRenderer::new);
        event.registerEntityRenderer(ModEntities.PLAYER_CLONE.get(), PlayerCloneRenderer::new);
        event.registerEntityRenderer(ModEntities.ICICLE.get(), IcicleRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIDER_WEB.get(), SpiderWebRenderer::new);
        event.registerEntityRenderer(ModEntities.WEB_STRAND.get(), WebStrandRenderer::new);
    }
    /**
     * The icicle, spider web and web strand renderers registered above each have a matching layer
     * registered here. A model whose layer is not registered has no geometry to bake.
     */
    @SubscribeEvent static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(IcicleModel.LAYER, IcicleModel::createBodyLayer);
        event.registerLayerDefinition(SpiderWebModel.LAYER, SpiderWebModel::createBodyLayer);
        event.registerLayerDefinition(WebStrandModel.LAYER, WebStrandModel::createBodyLayer);
    }
}
