// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * The model layers known to the client, baked on request. Layer definitions are registered
 * globally (by the game for its own layers and by mods through their registration hooks).
 */
public class EntityModelSet {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> DEFINITIONS = new LinkedHashMap<>();
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** Registers (or replaces) the definition of a layer; later bakes use it. */
    public static void registerLayer(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        DEFINITIONS.put(location, definition);
    }

    public static boolean isRegistered(ModelLayerLocation location) {
        return DEFINITIONS.containsKey(location);
    }

    /**
     * A set holding every registered layer, each definition created once: the game's own and the
     * ones mods registered through Fabric's model layer registry.
     */
    public static EntityModelSet vanilla() {
        EntityModelSet set = new EntityModelSet();
        DEFINITIONS.forEach((location, supplier) -> set.roots.put(location, supplier.get()));
        set.roots.putAll(EntityModelLayerRegistry.createAll());
        return set;
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            Supplier<LayerDefinition> supplier = DEFINITIONS.get(location);
            EntityModelLayerRegistry.TexturedLayerDefinitionProvider modded = EntityModelLayerRegistry.get(location);
            if (supplier != null) definition = supplier.get();
            else if (modded != null) definition = modded.createModelData();
            else throw new IllegalArgumentException("No model for layer " + location);
            roots.put(location, definition);
        }
        return definition.bakeRoot();
    }
}
