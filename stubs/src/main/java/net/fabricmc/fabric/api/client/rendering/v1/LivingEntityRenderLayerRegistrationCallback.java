// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fired by the host once for each living-entity renderer it builds, so mods can add render
 * layers to it through the helper.
 */
@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = EventFactory.createArrayBacked(
            LivingEntityRenderLayerRegistrationCallback.class,
            listeners -> (entityType, renderer, helper, context) -> {
                for (LivingEntityRenderLayerRegistrationCallback l : listeners) {
                    l.registerRenderers(entityType, renderer, helper, context);
                }
            });

    /**
     * @param entityType the type the renderer draws (null for renderers not tied to one type, such as player avatars)
     */
    void registerRenderers(EntityType<? extends LivingEntity> entityType, LivingEntityRenderer<?, ?, ?> entityRenderer,
                           RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    /** Adds layers to the renderer being built. */
    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> layer);
    }
}
