// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** The default attributes (health, speed, ...) of the living entity types mods add. */
public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier> DEFAULTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private FabricDefaultAttributeRegistry() {
    }

    /** Sets the default attributes of an entity type; a later registration replaces an earlier one. */
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        DEFAULTS.put(type, attributes);
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        register(type, builder.build());
    }

    /** The registered defaults of a type, or null. */
    public static AttributeSupplier get(EntityType<?> type) {
        return DEFAULTS.get(type);
    }

    public static boolean has(EntityType<?> type) {
        return DEFAULTS.containsKey(type);
    }
}
