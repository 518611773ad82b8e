// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The model layers mods add: each layer location with the factory of its layer definition. */
public final class EntityModelLayerRegistry {
    private static final Map<ModelLayerLocation, TexturedLayerDefinitionProvider> PROVIDERS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private EntityModelLayerRegistry() {
    }

    /**
     * @throws IllegalArgumentException if the location is already registered
     */
    public static void registerModelLayer(ModelLayerLocation location, TexturedLayerDefinitionProvider provider) {
        synchronized (PROVIDERS) {
            if (PROVIDERS.containsKey(location)) {
                throw new IllegalArgumentException("Model layer " + location + " is already registered");
            }
            PROVIDERS.put(location, provider);
        }
    }

    /** Builds the definitions of every registered layer (the host bakes them into models). */
    public static Map<ModelLayerLocation, LayerDefinition> createAll() {
        Map<ModelLayerLocation, LayerDefinition> result = new LinkedHashMap<>();
        synchronized (PROVIDERS) {
            PROVIDERS.forEach((location, provider) -> result.put(location, provider.createModelData()));
        }
        return result;
    }

    public static TexturedLayerDefinitionProvider get(ModelLayerLocation location) {
        return PROVIDERS.get(location);
    }

    @FunctionalInterface
    public interface TexturedLayerDefinitionProvider {
        LayerDefinition createModelData();
    }
}
