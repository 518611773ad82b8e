/*
 * Neither nested class keeps any state: each call passes straight to Fabric's matching registry,
 * so a registration takes effect as soon as it is made. The private constructor leaves the outer
 * class only as a holder for the two nested types.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Renderer and model-layer registration, forwarded to Fabric's registries as it is called. */
public final class EntityRenderersEvent {
    private EntityRenderersEvent() {
    }

    public static final class RegisterRenderers {
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                EntityRendererProvider<T> provider) {
            // The wildcard type lets a provider written for a supertype T serve the EntityType of
            // any subtype.
            EntityRendererRegistry.register(type, provider);
        }
    }

    public static final class RegisterLayerDefinitions {
        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            // The method reference adapts the Supplier to the provider type Fabric's layer
            // registry takes, so the supplier is not called here.
            EntityModelLayerRegistry.registerModelLayer(layer, supplier::get);
        }
    }
}
