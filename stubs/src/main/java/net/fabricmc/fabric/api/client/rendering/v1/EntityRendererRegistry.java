// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer factory of each entity type mods add (or replace); the host builds renderers from it. */
public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private EntityRendererRegistry() {
    }

    /** Sets the renderer factory of a type; a later registration replaces an earlier one. */
    public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The factory registered for a type, or null. */
    @SuppressWarnings("unchecked")
    public static <E extends Entity> EntityRendererProvider<E> get(EntityType<? extends E> type) {
        return (EntityRendererProvider<E>) PROVIDERS.get(type);
    }

    /** Every registration, in order. */
    public static Map<EntityType<?>, EntityRendererProvider<?>> all() {
        synchronized (PROVIDERS) {
            return new LinkedHashMap<>(PROVIDERS);
        }
    }
}
